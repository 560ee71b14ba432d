package im.xinda.youdu.item;

/**
 * A field the enterprise adds to user profiles: its key, shown name and whether users may change
 * their own value.
 */
public class CustomField {
    private final String key;
    private final String name;
    private final boolean modifiable;

    public CustomField(String key, String name, boolean modifiable) {
        this.key = key;
        this.name = name;
        this.modifiable = modifiable;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isModifiable() {
        return modifiable;
    }
}
