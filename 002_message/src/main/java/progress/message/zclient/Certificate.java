package progress.message.zclient;

/**
 * A certificate presented by the peer of a connection.
 */
public interface Certificate
{
}
