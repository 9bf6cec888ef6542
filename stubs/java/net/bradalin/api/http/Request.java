/* Stand-in for the service client library's request: what a transfer tells and asks its caller. */
package net.bradalin.api.http;

public class Request {
    public interface TransferCallback {
        /** Asked during the transfer; true stops it. */
        boolean isCancelled();

        /** Bytes sent so far of the total, either null when unknown. */
        void progress(Long current, Long total);
    }
}
