import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Saves and restores the records table and the run in progress with RMS. Each store holds one
 * record. "HPGameActorIndexDate" is written by GameCanvas.saveGameData: boolean gameOver (the
 * unlock flag), int activeUnit, int mapIndex. "HPGameScore" holds the six scores and
 * "HPGameActorDate" the player's money, score, weapons and upgrades. A missing store leaves the
 * canvas defaults; errors are printed, never thrown.
 */
public class GameSaver {

    private static final String INDEX_STORE = "HPGameActorIndexDate";
    private static final String SCORE_STORE = "HPGameScore";
    private static final String PLAYER_STORE = "HPGameActorDate";

    /** Title screen: reads the unlock flag and the records table. */
    public static void load() {
        try {
            DataInputStream in = read(INDEX_STORE);
            if (in != null) {
                // Reads only the first field of the record.
                GameCanvas.gameOver = in.readBoolean();
            }
            in = read(SCORE_STORE);
            if (in != null) {
                for (int i = 0; i < GameCanvas.scores.length; i++) {
                    GameCanvas.scores[i] = in.readInt();
                }
                // Only set when the store exists. A record shorter than the table throws before
                // this line, leaving some scores already overwritten and the flag unchanged.
                GameCanvas.scoresSaved = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Continue: restores the saved pilot. */
    public static void loadUnit() {
        try {
            DataInputStream in = read(INDEX_STORE);
            if (in != null) {
                // Fields are read in write order, so the flag is skipped to reach activeUnit.
                in.readBoolean();
                GameCanvas.activeUnit = in.readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Continue, after the player is rebuilt: restores the map index and the player's progress. */
    public static void loadPlayer() {
        try {
            DataInputStream in = read(INDEX_STORE);
            if (in != null) {
                // The flag and activeUnit are skipped to reach mapIndex.
                in.readBoolean();
                in.readInt();
                GameCanvas.mapIndex = in.readInt();
            }
            in = read(PLAYER_STORE);
            if (in != null) {
                // GameCanvas.player must already exist; if it is null, the exception is caught and
                // printed.
                Ship p = GameCanvas.player;
                p.money = in.readInt();
                p.score = in.readInt();
                p.primaryWeapon = in.readInt();
                p.burst = in.readInt();
                // The array lengths set the record length. The read order must match savePlayer
                // exactly, and changing either length breaks existing saves.
                for (int i = 0; i < p.weaponLevels.length; i++) {
                    p.weaponLevels[i] = in.readInt();
                }
                for (int i = 0; i < p.counts.length; i++) {
                    p.counts[i] = in.readInt();
                }
                p.armorLevel = in.readInt();
                p.armorProgress = in.readInt();
                p.specialLevel = in.readInt();
                p.specialProgress = in.readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Runs after every saveGameData: writes the player's progress in the order loadPlayer reads. */
    public static void savePlayer() {
        Ship p = GameCanvas.player;
        // Nothing is written before the player exists.
        if (p == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(p.money);
            out.writeInt(p.score);
            out.writeInt(p.primaryWeapon);
            out.writeInt(p.burst);
            for (int i = 0; i < p.weaponLevels.length; i++) {
                out.writeInt(p.weaponLevels[i]);
            }
            for (int i = 0; i < p.counts.length; i++) {
                out.writeInt(p.counts[i]);
            }
            out.writeInt(p.armorLevel);
            out.writeInt(p.armorProgress);
            out.writeInt(p.specialLevel);
            out.writeInt(p.specialProgress);
            write(PLAYER_STORE, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Writes the records table. */
    public static void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < GameCanvas.scores.length; i++) {
                out.writeInt(GameCanvas.scores[i]);
            }
            write(SCORE_STORE, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Record 1 of the store, or null when the store does not exist or is empty. */
    private static DataInputStream read(String name) throws Exception {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            // RMS record IDs start at 1. write only adds a record to an empty store, so this is
            // the only record.
            return store.getNumRecords() == 0 ? null
                    : new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            // Closed even when getRecord throws. The stream reads a byte array, so it stays usable
            // after the store is closed.
            store.closeRecordStore();
        }
    }

    /** Stores data as record 1, adding it when the store is new. */
    private static void write(String name, byte[] data) throws Exception {
        // true creates the store if it is missing.
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first write adds record 1 and later writes replace it, so a store never holds
            // more than one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
