/*
 * Stand-in for the app's back end, which can't be had: one service. A returned object becomes
 * {"success":"true","result":…} (null: no result); a Reply or byte[] is sent as is; Failure → failure.
 */
package stubserver;

@FunctionalInterface
public interface Service {
    Object call(Request request) throws Exception;
}
