/*
 * Turns reader responses into tag strings for the configured read mode and hands them to a
 * tag-discovered consumer. Modes 0, 3, 4 and 5 reformat the tag already in the response. Modes 1
 * and 2, and the DesFire and Mifare handlers, chain commands instead: each step runs only in the
 * callback of the previous one, so select, authenticate and read reach the card in that order.
 * Key-driven steps take the key from the parent controller and report a missing or malformed key
 * through its failure method.
 */
package com.albenex.pss.manager.rfid.device;

import com.albenex.pss.manager.rfid.RfidMode;
import com.albenex.pss.manager.rfid.adto.RfidDesFireKeyAdto;
import com.albenex.pss.manager.rfid.adto.RfidMifareClassicKeyAdto;
import com.albenex.pss.manager.rfid.twn4.DesfireCardLogic;
import com.albenex.pss.manager.rfid.twn4.MifareClassicCardLogic;
import com.albenex.pss.manager.rfid.twn4.TWN4Util;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Optional;
import java.util.function.Consumer;

class ModeBehaviourDelegate {

    private static final Log LOG = Log.makeLog();
    private final TWN4RfidReaderControllerDelegate parent;
    /**
     * Receives every tag string produced by the mode handlers; the key-object handlers take their
     * own consumer instead.
     */
    private final Consumer<String> actionWhenTagDiscovered;

    public ModeBehaviourDelegate(TWN4RfidReaderControllerDelegate parent, Consumer<String> actionWhenTagDiscovered) {
        this.parent = parent;
        this.actionWhenTagDiscovered = actionWhenTagDiscovered;
    }


    /**
     * Forwards the tag unchanged; a response whose tag is null triggers no callback.
     */
    void handleMode0(TWN4Util.Response response){
        Optional.ofNullable(response.asTag()).ifPresent(actionWhenTagDiscovered::accept);
    }

    /**
     * Marks the parent as scanning and stashes the tag, then logs in with the parent's key. The
     * block read is sent from the login's callback, so it follows the login. Its reply goes to the
     * parent only when doReadBlock is true. The block is read in both cases, so each reply still
     * has a queued handler to consume it.
     */
    void handleMode1Or2(TWN4Util.Response response, boolean doReadBlock) {
        parent.setAsScanning();
        parent.updateStashedTag(response.asTag());
        TWN4Util.Request login = TWN4Util.Request.mode1LoginRequest(parent.getKey());
        Consumer<TWN4Util.Response> processReadBlockIfRequired = doReadBlock
                ? (readResponse -> parent.processReadBlockResponse(readResponse))
                : readResponse -> { /* no op */ };
        parent.request(login, loginResponse -> parent.request(TWN4Util.Request.MODE1_READ_BLOCK, processReadBlockIfRequired));
    }

    /**
     * An 8-character hex tag is passed through StringUtil.byteOrderReverse before delivery; any
     * other tag, including longer hex, is delivered as received.
     */
    void handleMode3(TWN4Util.Response response) {
        Optional.ofNullable(response.asTag()).ifPresent(tag -> {
            if (StringUtil.isHex(tag) && tag.length() == 8) {
                String reversed = StringUtil.byteOrderReverse(tag);
                LOG.info("received tag in mode %s: %s -> %s", RfidMode.mode3, tag, reversed);
                actionWhenTagDiscovered.accept(reversed);
            }  else {
                LOG.info("received tag in mode %s: %s", RfidMode.mode3, tag);
                actionWhenTagDiscovered.accept(tag);
            }
        });
    }

    /**
     * Hex tags are reversed, read as a base-16 long and cut to the last 8 decimal digits. For
     * example, a reversed value of 12345678 is 305419896 in decimal and is delivered as 05419896.
     */
    void handleMode4(TWN4Util.Response response) {
        Optional.ofNullable(response.asTag()).ifPresent(tag -> {
            String reversed;
            if (StringUtil.isHex(tag) && (reversed = StringUtil.byteOrderReverse(tag)) != null) {
                try {
                    String decimal = Long.toString(Long.parseLong(reversed, 16));
                    // A decimal of fewer than 8 digits makes substring throw; the catch logs it
                    // and no tag is delivered.
                    String result = decimal.substring(decimal.length() - 8);
                    LOG.info("received tag in mode %s: %s -> %s -> %s -> %s", RfidMode.mode4, tag, reversed, decimal, result);
                    actionWhenTagDiscovered.accept(result);
                } catch (Exception e){
                    LOG.error(e, "failed to parse mode %s UID from %s", RfidMode.mode4, reversed);
                }

            } else {
                LOG.info("received tag in mode %s: %s", RfidMode.mode4, tag);
                actionWhenTagDiscovered.accept(tag);
            }
        });
    }

    /**
     * Works like mode 4 but delivers the full decimal value; a reversed value above
     * 7FFFFFFFFFFFFFFF fails to parse, is logged and delivers nothing.
     */
    void handleMode5(TWN4Util.Response response) {
        Optional.ofNullable(response.asTag()).ifPresent(tag -> {
            String reversed;
            if (StringUtil.isHex(tag) && (reversed = StringUtil.byteOrderReverse(tag)) != null) {
                try {
                    long decimal = Long.parseLong(reversed, 16);
                    LOG.info("received tag in mode %s: %s -> %s -> %s", RfidMode.mode5, tag, reversed, decimal);
                    actionWhenTagDiscovered.accept(Long.toString(decimal));
                } catch (NumberFormatException e) {
                    LOG.error(e, "failed to parse mode %s UID from %s", RfidMode.mode5, reversed);
                }

            } else {
                LOG.info("received tag in mode %s: %s", RfidMode.mode5, tag);
                actionWhenTagDiscovered.accept(tag);
            }
        });
    }

    /**
     * Expects the key as nine colon-separated fields. Field 0 selects the application, fields 1 to
     * 4 are passed to authenticate and fields 5 to 8 to readData, each run from the previous
     * step's callback.
     */
    void handleMode6(DesfireCardLogic desfire) {
        if (parent.getKey() == null) {
            LOG.warn("rfid key not set");
            parent.failure();
        } else {
            String[] bits = parent.getKey().split(":");
            if (bits.length == 9) {
                Runnable thenReadData = () -> desfire.readData(bits[5], bits[6], bits[7], bits[8], actionWhenTagDiscovered::accept);
                Runnable authenticateThenReadData = () -> desfire.authenticate(bits[1], bits[2], bits[3], bits[4], thenReadData);
                desfire.selectApplication(bits[0], authenticateThenReadData);
            } else {
                LOG.warn(String.format("invalid key format. %s parameters found.", bits.length));
                parent.failure();
            }
        }
    }

    /**
     * Uses the same nine-field key as mode 6, but after authenticating it lists the file IDs. It
     * reads field 5 only if that file exists, otherwise it delivers the card UID.
     */
    void handleMode7(DesfireCardLogic desfire) {
        if (parent.getKey() == null) {
            LOG.warn("rfid key not set");
            parent.failure();
        } else {
            String[] bits = parent.getKey().split(":");
            if (bits.length == 9) {
                /* check file IDs. if expected file exists read it.
                       otherwise use card UID as the action when tag discovered action expects
                       hex representation of the card UID so read UID as String
                    */
                Runnable thenGetFileIds = () -> desfire.getFileIDs(files -> {
                    if (files.contains(bits[5])) {
                        LOG.info(String.format("mode 7 - reading ID from file: %s", bits[5]));
                        desfire.readData(String.valueOf(bits[5]), bits[6], bits[7], bits[8], actionWhenTagDiscovered::accept);
                    } else {
                        LOG.info("mode 7 - using card UID");
                        desfire.getCardUID(actionWhenTagDiscovered::accept);
                    }
                });
                Runnable authenticateThenGetFileIds = () -> desfire.authenticate(bits[1], bits[2], bits[3], bits[4], thenGetFileIds);
                desfire.selectApplication(bits[0], authenticateThenGetFileIds);
            } else {
                LOG.warn(String.format("invalid key format. %s parameters found.", bits.length));
                parent.failure();
            }
        }
    }

    /**
     * Passes already-read data straight to the caller's consumer.
     */
    void handleStandard(String data, Consumer<String> onDataRead){
        onDataRead.accept(data);
    }

    /**
     * Logs in to the key's sector with its key type and tag key, then reads the configured block
     * from the login's callback.
     */
    void handleMifareClassicKey(MifareClassicCardLogic mifare, RfidMifareClassicKeyAdto rfidMifareClassicKey, Consumer<String> onDataRead) {
        final Runnable thenReadBlock = () -> mifare.readBlock(rfidMifareClassicKey.block, onDataRead);
        mifare.login(rfidMifareClassicKey.keyType, rfidMifareClassicKey.tagKey, rfidMifareClassicKey.sector, thenReadBlock);
    }

    /**
     * Runs the same select, authenticate and read chain as mode 6, with parameters taken from the
     * key object instead of a split string, and sends the result to the given consumer.
     */
    void handleDesFireKey(DesfireCardLogic desfire, RfidDesFireKeyAdto rfidDesFireKey, Consumer<String> onDataRead) {
        final Runnable thenReadData = () -> desfire.readData(rfidDesFireKey.fileIndex, rfidDesFireKey.dataOffset, rfidDesFireKey.dataLength, rfidDesFireKey.commsMode, onDataRead);
        final Runnable authenticateThenReadData = () -> desfire.authenticate(rfidDesFireKey.keyIndex, rfidDesFireKey.key, rfidDesFireKey.keyType, rfidDesFireKey.keyMode, thenReadData);
        desfire.selectApplication(rfidDesFireKey.appId, authenticateThenReadData);
    }

    /**
     * Key-object form of mode 7: reads the configured file when the card lists it, otherwise
     * delivers the card UID to onDataRead.
     */
    public void handleDesFireKeyFallback(DesfireCardLogic desfire, RfidDesFireKeyAdto rfidDesFireKey, Consumer<String> onDataRead) {
        final Runnable thenReadData = () -> desfire.readData(rfidDesFireKey.fileIndex, rfidDesFireKey.dataOffset, rfidDesFireKey.dataLength, rfidDesFireKey.commsMode, onDataRead);
        /* check file IDs. if expected file exists read it.
           otherwise use card UID as the action when tag discovered action expects
           hex representation of the card UID so read UID as String
        */
        final Runnable thenGetFileIds = () -> desfire.getFileIDs(files -> {
            if (files.contains(rfidDesFireKey.fileIndex)) {
                thenReadData.run();
            } else {
                desfire.getCardUID(onDataRead);
            }
        });
        final Runnable authenticateThenGetFileIds = () -> desfire.authenticate(rfidDesFireKey.keyIndex, rfidDesFireKey.key, rfidDesFireKey.keyType, rfidDesFireKey.keyMode, thenGetFileIds);
        desfire.selectApplication(rfidDesFireKey.appId, authenticateThenGetFileIds);
    }



}
