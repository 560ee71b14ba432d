package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

/**
 * A typed key/value record (signature, user custom fields, pending receipt requests): a row of
 * t_extra_field, one per (type, key) through the unique index ExtraFieldTableListener creates.
 */
@Table(name = "t_extra_field")
public class ExtraField {
    @Id(column = "id")
    private long id;

    @Column(column = "type")
    private String type;

    @Column(column = "key")
    private String key;

    @Column(column = "value")
    private String value;

    @Column(column = "version")
    private long version;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
