/*
 * Runs DESFire card operations over a request channel that the caller supplies. Each method builds
 * a TWN4Util.Request and hands it to that channel with a callback, and the callback inspects the
 * raw response. On success the method's own handler receives the result. On failure a warning is
 * logged and the failureHandler given at construction runs; every operation except getAts shares
 * this path. Results come only through callbacks, so a caller puts steps such as select,
 * authenticate and read in order by starting each step inside the previous success handler.
 */
package com.albenex.pss.manager.rfid.twn4;

import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class DesfireCardLogic {
    private static final Log LOG = Log.makeLog();

    /**
     * Sends a request and passes its response to the given consumer; this class never talks to the
     * reader directly.
     */
    private final BiConsumer<TWN4Util.Request, Consumer<TWN4Util.Response>> request;
    private final Runnable failureHandler;

    public DesfireCardLogic(BiConsumer<TWN4Util.Request, Consumer<TWN4Util.Response>> request, Runnable failureHandler) {
        this.request = request;
        this.failureHandler = failureHandler;
    }

    public void selectApplication(String id, Runnable successHandler) {
        request.accept(TWN4Util.Request.desfireSelectApplication(id), response -> {
            String message = response.raw();
            // Only a raw response that starts with 0001 counts as success; anything else fails,
            // including other replies that start with 00 and that isSuccess would accept.
            if (message.startsWith("0001")) {
                successHandler.run();
            } else {
                failWithLog("failed to select desfire application %s", id);
            }
        });
    }

    public void authenticate(String keyIndex, String key, String keyType, String authMode, Runnable successHandler) {
        request.accept(TWN4Util.Request.desfireAuthenticate(keyIndex, key, keyType, authMode), response -> {
            String message = response.raw();
            if (message.startsWith("0001")) {
                successHandler.run();
            } else {
                failWithLog("desfire authentication failed");
            }
        });
    }

    public void readData(String fileIndex, String offset, String length, String mode, Consumer<String> successHandler) {
        request.accept(TWN4Util.Request.desfireReadData(fileIndex, offset, length, mode), response -> {
            String message = response.raw();
            // More than six characters means at least one data character follows the six-character
            // header that substring(6) removes.
            if (message.length() > 6 && message.startsWith("0001")) {
                successHandler.accept(message.substring(6));
            } else {
                failWithLog("desfire read data failed %s %s %s %s", fileIndex, offset, length, mode);
            }
        });
    }

    public void getFileIDs(Consumer<List<String>> successHandler) {
        request.accept(TWN4Util.Request.desfireGetFileIDs(), response -> {
            String message = response.raw();
            if (message.startsWith("0001")) {
                // Characters 4 and 5 hold a count that is only compared with 00. The ids are taken
                // two characters at a time from index 6; for example, 0001020103 gives count 02
                // and ids 01 and 03.
                String count = message.substring(4, 6);
                if ("00".equals(count)) {
                    successHandler.accept(Collections.emptyList());
                } else {
                    String list = message.substring(6);
                    List<String> files = new ArrayList<>();
                    for (int i = 0; i < list.length(); i += 2) {
                        files.add(list.substring(i, i + 2));
                    }
                    successHandler.accept(files);
                }
            } else {
                failWithLog("desfire get file ids failed");
            }
        });
    }

    public void getCardUID(Consumer<String> successHandler) {
        request.accept(TWN4Util.Request.desfireGetCardUID(), response -> {
            String message = response.raw();
            if (message.startsWith("0001") && message.length() > 6) {
                successHandler.accept(message.substring(6));
            } else {
                failWithLog("desfire get card UID failed");
            }
        });
    }
    
    public void getSak(Consumer<String> successHandler) {
        request.accept(TWN4Util.Request.GET_STATUS_AFTER_KEY, response -> {
            // Unlike the other calls, this uses isSuccess, which accepts any 00 prefix, and passes
            // the whole raw response, header included.
            if (response.isSuccess()) {
                successHandler.accept(response.raw());
            } else {
                failWithLog("get SAK call failed");
            }
        });
    }
    
    public void getAts(Consumer<String> successHandler, Consumer<String> failureHandler) {
        // Sends the raw response to one of the two caller handlers; it neither logs nor runs the
        // shared failureHandler.
        request.accept(TWN4Util.Request.GET_ANSWER_TO_SELECT, response -> (response.isSuccess() ? successHandler : failureHandler).accept(response.raw()));
    }

    private void failWithLog(String log, String... params) {
        // The cast passes the strings as the varargs array itself rather than as a single element.
        LOG.warn(log, (Object[]) params);
        failureHandler.run();
    }
}
