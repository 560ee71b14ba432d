package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Table;

/**
 * A user fetched from the server who is not in the downloaded organisation; kept in
 * local_org.db, in a table of the same shape as the organisation's t_user.
 */
@Table(name = "t_user")
public class LocalUser extends UserInfo {
}
