package progress.message.zclient;

/**
 * A principal that stands for a group of principals.
 */
public interface Group extends Principal
{
}
