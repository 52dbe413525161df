/*
 * Two-lane FIFO of pending requests: push routes each request by isPrio, and pull empties the prio
 * lane before the standard one, returning null when both are empty. Both lanes are concurrent
 * queues, so producers and consumers may run on different threads.
 */
package de.lanrito.android.net;

import java.util.concurrent.ConcurrentLinkedQueue;

public class RequestQueue  {

    ConcurrentLinkedQueue<HttpRequest> standard = new ConcurrentLinkedQueue<HttpRequest>();
    ConcurrentLinkedQueue<HttpRequest> prio = new ConcurrentLinkedQueue<HttpRequest>();

    public RequestQueue() {
    }

    public void push(HttpRequest request) {
        if (request.isPrio()) {
            prio.add(request);
        }
        else {
            standard.add(request);
        }
    }

    public HttpRequest pull() {
		HttpRequest r = prio.poll();
		if (r == null) {
			r = standard.poll();
		}
        return r;
    }

    public int size() {
        return standard.size() + prio.size();
    }

}
