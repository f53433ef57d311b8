package progress.message.zclient;

/**
 * A protection value that no quality of protection level stands for.
 */
public class EUnknownQop extends RuntimeException {
}
