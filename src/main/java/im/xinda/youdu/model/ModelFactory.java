/*
 * create() builds a new CrashReporter on each call; subclasses implement update.
 */
package im.xinda.youdu.model;

public abstract class ModelFactory {
    protected ModelFactory() {
    }

    public static ModelFactory create() {

        return new CrashReporter();
    }

    public abstract void update(String uuid, String token);
}
