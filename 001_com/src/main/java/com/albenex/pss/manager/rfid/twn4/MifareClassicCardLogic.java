/*
 * Runs MIFARE Classic login and block reads over a request channel that the caller supplies. Each
 * call reports either to its own success handler or, after logging a warning, to the shared
 * failureHandler. Both calls report only through callbacks, so putting them in order is up to the
 * caller.
 */
package com.albenex.pss.manager.rfid.twn4;

import com.albenex.pss.manager.rfid.RfidMifareClassicKeyType;
import com.albenex.pss.util.Log;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class MifareClassicCardLogic {
    private static final Log LOG = Log.makeLog();

    private final BiConsumer<TWN4Util.Request, Consumer<TWN4Util.Response>> request;
    private final Runnable failureHandler;

    public MifareClassicCardLogic(BiConsumer<TWN4Util.Request, Consumer<TWN4Util.Response>> request, Runnable failureHandler) {
        this.request = request;
        this.failureHandler = failureHandler;
    }

    public void login(RfidMifareClassicKeyType keyType, String key, int sector, Runnable successHandler) {
        request.accept(TWN4Util.Request.mifareClassicLogin(keyType, key, sector), response -> {
            String message = response.raw();
            if (message.startsWith("0001")) {
                successHandler.run();
            } else {
                failWithLog("MIFARE classic login failed");
            }
        });
    }

    public void readBlock(int block, Consumer<String> successHandler) {
        request.accept(TWN4Util.Request.mifareClassicReadBlock(block), response -> {
            String message = response.raw();
            if (message.startsWith("0001")) {
                // The 0001 check looks at the raw text, but asBlock separately needs at least 36
                // characters, so a short successful response reaches the handler as null.
                successHandler.accept(response.asBlock());
            } else {
                failWithLog("MIFARE classic read block failed");
            }
        });
    }

    private void failWithLog(String log, String... params) {
        LOG.warn(log, (Object[]) params);
        failureHandler.run();
    }
}
