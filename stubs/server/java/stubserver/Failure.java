/*
 * Stand-in for the app's back end, which can't be had: thrown by a service to answer
 * {"success":"false","errorcode":code,"error":message}.
 */
package stubserver;

@SuppressWarnings("serial")
public class Failure extends RuntimeException {
    public final String code;

    public Failure(String code, String message) {
        super(message);
        this.code = code;
    }
}
