/*
 * Reports per-app received and sent byte totals by reading counters from per-UID directories under
 * /proc/uid_stat. Availability is decided once, in the constructor. Each call to
 * getTrafficNumbersForApp reads the files again, so refresh has nothing to do, and no
 * per-interface numbers are offered.
 */
package com.daltario.datausage.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ProcUidStats implements UsageByAppStatsSource {
    private static final String TAG = "3gw.ProcUidStats";
    public static final String BASE_DIR_PATH = "/proc/uid_stat";

    public static final String ID = "ProcUidStats";

    /**
     * The same array instance is returned for every UID that has no directory.
     */
    private static final long[] ZERO_TRAFFIC = new long[]{0, 0};

    private File baseDir;
    private boolean areStatsAvailable;

    public ProcUidStats() {
        baseDir = new File(BASE_DIR_PATH);
        areStatsAvailable = baseDir.isDirectory() && baseDir.canRead();
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isAvailable() {
        return areStatsAvailable;
    }

    @Override
    public boolean hasDetailedStats() {
        return false;
    }

    @Override
    public boolean refresh() {
        return true; // use filesystem => just return with success
    }

    // @param uid UID of application
    // @return null if no stats, otherwise, array of 2 elements: [receivedBytes, sentBytes].
    @Override
    public long[] getTrafficNumbersForApp(int uid) {
        // Three outcomes: null when the base directory can't be read, [0, 0] when this UID has no
        // entry, otherwise the summed counters.
        long[] stats;
        if (!areStatsAvailable) {
            stats = null;
        } else {
            File uidDir = new File(baseDir, Integer.toString(uid));
            if (!uidDir.isDirectory()) {
                stats = ZERO_TRAFFIC;
            } else {
                // TCP and UDP are summed per direction, e.g. tcp_rcv 1000 and udp_rcv 200 give
                // 1200 received bytes.
                stats = new long[]{
                    getStat(uidDir, "tcp_rcv") + getStat(uidDir, "udp_rcv"),
                    getStat(uidDir, "tcp_snd") + getStat(uidDir, "udp_snd")};
            }
        }
        return stats;
    }

    @Override
    public long[] getDetailedTrafficNumbersForApp(String ifaceName, int uid) {
        return null;
    }

    /**
     * Reads the first line of one counter file as a long. A missing or unreadable file gives 0,
     * and only IOException is caught, logged and turned into 0.
     */
    private long getStat(File uidDir, String statName) {
        long stat = 0L;
        File statFile = new File(uidDir, statName);
        try {
            if (statFile.canRead()){
                BufferedReader br = new BufferedReader(new FileReader(statFile));
                try {
                    stat = Long.valueOf(br.readLine());
                } finally {
                    br.close();
                }
            }
        } catch (IOException e){
            Log.w(TAG, String.format(
                "getStat: can't read file %s (%s) => assume 0",
                statFile.getPath(), e)
            );
        }
        return stat;
    }


}
