/*
 * A serializable value holder for an enterprise entry. The no-argument constructor leaves entId at
 * 0 and name null but show true. show can be changed only through the three-argument constructor,
 * because no setter exists for it.
 */
package im.xinda.youdu.datastructure.tables;

import java.io.Serializable;

/**
 * An interconnected enterprise (RCA): its id, name and whether it is shown.
 */
public class EntInfo implements Serializable {
    private int entId;
    private String name;
    private boolean show = true;

    public EntInfo() {
    }

    public EntInfo(int entId, String name, boolean show) {
        this.entId = entId;
        this.name = name;
        this.show = show;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isShow() {
        return show;
    }
}
