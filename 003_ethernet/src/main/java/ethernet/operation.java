package ethernet;

/**
 * A long operation that messageDialog runs off the event thread.
 */
public interface operation {
    void setData(Object data);

    boolean operate();

    // runs on the event thread once operate has returned
    void postOperate();

    String getSuccessString();

    String getFailString();
}
