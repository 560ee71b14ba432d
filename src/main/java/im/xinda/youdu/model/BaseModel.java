package im.xinda.youdu.model;

/**
 * Common base of the call model.
 */
public abstract class BaseModel {
}
