package progress.message.msg;

/**
 * An observer of an mgram's status that Mgram hands to the header it reads.
 */
public interface IMgramStatusListener {
}
