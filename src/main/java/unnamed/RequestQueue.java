/*
 * Runs server requests on a background thread so callers never block on the network. Each queue
 * method appends a kind, listener, payload string and id to four parallel Vectors under the
 * instance lock, then notifies. The worker started by the constructor removes the head entry under
 * the same lock. It then makes the matching OnlineService or ServerConnector call outside the lock
 * and reports through one listener callback. stop() makes the worker exit at its next check and
 * suppresses callbacks for work already in flight. Most kinds first run ensureNickname, which
 * keeps a static flag shared by every instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class RequestQueue implements Runnable {

    /**
     * Kinds are compared with == in run, so only these exact Integer objects match. An equal new
     * Integer would fall through every branch, and the request would be dropped.
     */
    private static final Integer downloadKind = new Integer(-1);
    private static final Integer nicknameKind = new Integer(-2);
    private static final Integer recommendKind = new Integer(-3);
    private static final Integer lookupKind = new Integer(-4);
    private static final Integer listKind = new Integer(-5);
    private static final Integer taggedKind = new Integer(-6);
    private static final Integer callKind = new Integer(-7);
    private static final Integer callWithResultKind = new Integer(-8);
    /**
     * The four Vectors are parallel: index 0 of each belongs to the same request, because every
     * add and remove happens together under the lock.
     */
    private Vector requestKinds = new Vector();
    private Vector callbacks = new Vector();
    private Vector payloads = new Vector();
    private Vector requestIds = new Vector();
    private volatile boolean stopped = false;
    private static boolean nicknameKnown = false;
    /**
     * Static, so ids increase across all instances; the first id is 1.
     */
    private static int requestCounter = 0;

    /**
     * The worker thread starts here, so requests can be queued straight away.
     */
    public RequestQueue(MIDlet midlet) {
        new Thread(this).start();
    }

    // Payload fields are joined with '|' and split again by the worker thread.
    public synchronized int queueTaggedRequest(int code, String text, String extra, EventListener listener) {
        requestKinds.addElement(callKind);
        callbacks.addElement(listener);
        if (text == null) {
            text = "";
        }
        // The worker splits at the first and second '|', so a '|' inside text ends text early and
        // the rest becomes extra; extra itself may contain '|'. Returns the id just assigned.
        String payload = String.valueOf(code) + "|" + text;
        if (extra != null) {
            payload = payload + "|" + extra;
        }
        payloads.addElement(payload);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
        return requestCounter;
    }

    public synchronized int queueRequest(int code, String text, EventListener listener) {
        // Same payload as queueTaggedRequest without extra, but the worker parses it the same way,
        // so a '|' in text still produces an extra. Only successful results get a callback for
        // this kind.
        requestKinds.addElement(callWithResultKind);
        callbacks.addElement(listener);
        if (text == null) {
            text = "";
        }
        String payload = String.valueOf(code) + "|" + text;
        payloads.addElement(payload);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
        return requestCounter;
    }

    /**
     * The payload is name|value. The worker splits at the last '|', so the name may contain '|'.
     */
    public synchronized void queueDownload(String name, int value, EventListener listener) {
        requestKinds.addElement(downloadKind);
        callbacks.addElement(listener);
        if (name == null) {
            name = "";
        }
        String payload = name + "|" + String.valueOf(value);
        payloads.addElement(payload);
        // Nothing is returned; the id reaches the caller only through the callback.
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    public synchronized void queueNicknameQuery(EventListener listener) {
        requestKinds.addElement(nicknameKind);
        callbacks.addElement(listener);
        // The worker does not read the payload for this kind.
        payloads.addElement((String) null);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    public synchronized void queueLookup(String name, String extra, EventListener listener) {
        requestKinds.addElement(taggedKind);
        callbacks.addElement(listener);
        // The worker splits name and extra at the last '|', so a '|' inside extra moves part of it
        // into the name.
        String payload = name;
        if (extra != null) {
            payload = payload + "|" + extra;
        }
        payloads.addElement(payload);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    public synchronized void queueCall(int value, String extra, EventListener listener) {
        requestKinds.addElement(lookupKind);
        callbacks.addElement(listener);
        // The worker splits at the first '|', so extra may contain '|', and value must parse back
        // as an int.
        String payload = Integer.toString(value);
        if (extra != null) {
            payload = payload + "|" + extra;
        }
        payloads.addElement(payload);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    public synchronized void queueRecommendations(EventListener listener) {
        requestKinds.addElement(listKind);
        callbacks.addElement(listener);
        payloads.addElement((String) null);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    public void stop() {
        // The flag is set before taking the lock, so a worker busy in a network call also sees it.
        // The notify then wakes a worker waiting on an empty queue.
        stopped = true;
        synchronized (this) {
            notify();
        }
    }

    public void run() {
        while (!stopped) {
            Integer kind;
            EventListener listener;
            String payload;
            int requestId;
            // Only the dequeue holds the lock; the network calls below run without it, so queue
            // methods are not blocked meanwhile.
            synchronized (this) {
                for (;;) {
                    if (requestKinds.size() != 0) {
                        break;
                    } else {
                        try {
                            if (!stopped) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                        }
                        // This is checked before each wait and after every wake-up, so stop() ends
                        // the wait even when the queue is empty. Requests still queued are then
                        // never run.
                        if (stopped) {
                            return;
                        }
                    }
                }

                kind = (Integer) requestKinds.elementAt(0);
                listener = (EventListener) callbacks.elementAt(0);
                payload = (String) payloads.elementAt(0);
                requestId = ((Integer) requestIds.elementAt(0)).intValue();
                requestKinds.removeElementAt(0);
                callbacks.removeElementAt(0);
                payloads.removeElementAt(0);
                requestIds.removeElementAt(0);
            }
            // Download: when a table reads successfully the listener gets onItem, and continue
            // skips the failure callback. A null stream or a failed read leads to onSelect, and
            // neither callback is sent after stop.
            if (kind == downloadKind) {
                ensureNickname(listener);
                int separator = payload.lastIndexOf('|');
                String name = payload.substring(0, separator);
                int value = Integer.parseInt(payload.substring(separator + 1));
                DataInputStream stream = OnlineService.fetchHighScore(value, 10, name);
                if (stream != null) {
                    ColumnTable table = new ColumnTable();
                    if (table.read(stream) > -1 && !stopped) {
                        listener.onItem(requestId, table, name, value);
                        continue;
                    }
                }
                if (!stopped) {
                    listener.onSelect(requestId);
                }
            } else if (kind == nicknameKind) {
                StringBuffer nickname = new StringBuffer();
                int result = OnlineService.lookupUserProp("nickname", nickname);
                if (!stopped) {
                    // Only a positive result sets nicknameKnown, so later ensureNickname calls
                    // skip the lookup; otherwise the result code goes to onPair.
                    if (result > 0) {
                        listener.onText(requestId, nickname.toString());
                        nicknameKnown = true;
                    } else {
                        listener.onPair(requestId, result);
                    }
                }
            } else if (kind == listKind) {
                ensureNickname(listener);
                String[] games = fetchRecommendations();
                if (!stopped) {
                    if (games != null) {
                        listener.onList(requestId, games);
                    } else {
                        // A null list, from any exception or a non-positive status in
                        // fetchRecommendations, is reported through onIndex.
                        listener.onIndex(requestId);
                    }
                }
            } else if (kind == callKind) {
                ensureNickname(listener);
                StringBuffer response = new StringBuffer();
                int first = payload.indexOf("|");
                int second = payload.indexOf("|", first + 1);
                int code = Integer.parseInt(payload.substring(0, first));
                String extra = null;
                String text;
                if (second != -1) {
                    text = payload.substring(first + 1, second);
                    extra = payload.substring(second + 1);
                } else {
                    text = payload.substring(first + 1);
                }
                int result = OnlineService.submitHighScore(code, text, extra, response);
                if (!stopped) {
                    // Zero counts as success here, unlike the nickname, rating and registration
                    // kinds, which need a positive result.
                    if (result >= 0) {
                        listener.onMessage(requestId, result, response.toString());
                    } else {
                        listener.onCode(requestId);
                    }
                }
            } else if (kind == callWithResultKind) {
                ensureNickname(listener);
                StringBuffer response = new StringBuffer();
                int first = payload.indexOf("|");
                int second = payload.indexOf("|", first + 1);
                int code = Integer.parseInt(payload.substring(0, first));
                String extra = null;
                String text;
                if (second != -1) {
                    text = payload.substring(first + 1, second);
                    extra = payload.substring(second + 1);
                } else {
                    text = payload.substring(first + 1);
                }
                int result = OnlineService.submitHighScore(code, text, extra, response);
                // Failures produce no callback for this kind.
                if (!stopped && result >= 0) {
                    listener.onNotice(requestId, result, response.toString());
                }
            } else if (kind == taggedKind) {
                // Registration splits at the last occurrence of character 124; with none, the
                // whole payload is the name and extra stays null. It does not call ensureNickname
                // first.
                int separator = payload.lastIndexOf(124);
                String name = payload;
                String extra = null;
                if (separator >= 0) {
                    name = payload.substring(0, separator);
                    extra = payload.substring(separator + 1);
                }
                StringBuffer response = new StringBuffer();
                int result = OnlineService.registerUser(name, extra, response);
                if (!stopped) {
                    String message = response.toString();
                    if (result > 0) {
                        listener.onDetail(requestId, name, message);
                    } else {
                        listener.onCount(requestId, message, result);
                    }
                }
            } else if (kind == lookupKind) {
                ensureNickname(listener);
                // Splits at the first '|', matching queueCall; without one the whole payload is
                // the value.
                int separator = payload.indexOf("|");
                int value = 0;
                String extra = null;
                if (separator != -1) {
                    value = Integer.parseInt(payload.substring(0, separator));
                    extra = payload.substring(separator + 1);
                } else {
                    value = Integer.parseInt(payload);
                }
                int result = OnlineService.rateGame(value, extra);
                if (!stopped) {
                    if (result > 0) {
                        listener.onValue(requestId, value);
                    } else {
                        listener.onFlag(requestId);
                    }
                }
            }
        }
    }

    private String[] fetchRecommendations() {
        HttpConnection connection = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        String[] result = null;
        try {
            connection = ServerConnector.openConnection();
            // Writes the command string, then reads a status int; only a positive status is
            // followed by a count and that many UTF strings. Any exception, including a short
            // reply, yields null.
            output = ServerConnector.openRequest(connection, 1);
            output.writeUTF("M7RecommendGame");
            input = ServerConnector.readResponse(connection);
            if (input.readInt() > 0) {
                int count = input.readInt();
                result = new String[count];
                for (int i = 0; i < count; ++i) {
                    result[i] = input.readUTF();
                }
            }
        } catch (Exception e) {
            result = null;
        } finally {
            // Each close has its own try, so one failing close does not skip the others.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    public void ensureNickname(EventListener listener) {
        // Static flag: once any instance finds the nickname, no later request looks it up again. A
        // failed lookup leaves the flag false, so the next request retries. The nickname is handed
        // over through onError.
        if (!nicknameKnown) {
            StringBuffer nickname = new StringBuffer();
            int result = OnlineService.lookupUserProp("nickname", nickname);
            if (!stopped && result > 0) {
                listener.onError(nickname.toString());
                nicknameKnown = true;
            }
        }
    }
}
