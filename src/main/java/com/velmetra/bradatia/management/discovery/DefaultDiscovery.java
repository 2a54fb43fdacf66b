/*
 * A concrete sweep: doInBackground submits one probe per address of the range to a 32-thread pool,
 * then collects results in completion order, so hosts arrive as they answer, not by address. Each
 * found host is completed on the task thread (gateway mark, MAC, vendor, saved name) and published
 * before the progress tick for its address. Both lookup databases are opened once per run and
 * closed together with the pool in the finally block.
 */
package com.velmetra.bradatia.management.discovery;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velmetra.bradatia.management.discovery.utils.Db;
import com.velmetra.bradatia.management.discovery.utils.HostBean;
import com.velmetra.bradatia.management.discovery.utils.NetInfo;
import com.velmetra.bradatia.management.ui.activity.DiscoveryActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks every address of the range on a pool of threads: a host counts as found when it answers
 * InetAddress.isReachable or accepts a connection on the SSH port. Found hosts get their reverse
 * DNS name, their MAC from the ARP table, the NIC vendor from nic.db and a saved name from
 * saves.db.
 */
public class DefaultDiscovery extends AbstractDiscovery {

    private static final String TAG = "DefaultDiscovery";

    private static final int THREADS = 32;
    private static final int TIMEOUT_REACH = 500;
    private static final int PORT_SSH = 22;
    private static final String NOMAC = "00:00:00:00:00:00";

    public DefaultDiscovery(DiscoveryActivity activity) {
        super(activity);
    }

    @Override
    protected Void doInBackground(Void... params) {
        DiscoveryActivity activity = mActivity.get();
        // With the activity gone or an empty range there is nothing to scan; onPostExecute still
        // runs.
        if (activity == null || size <= 0) {
            return null;
        }
        NetInfo net = activity.getNet();
        String gatewayIp = net != null ? net.gatewayIp : NetInfo.NOIP;

        // Either may be null when it cannot be opened. queryString then returns null, and the host
        // gets no vendor or saved name.
        SQLiteDatabase nicDb = openDb(activity, "nic.db");
        SQLiteDatabase savesDb = openDb(activity, "saves.db");

        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        CompletionService<HostBean> completion = new ExecutorCompletionService<>(pool);
        try {
            // Every address is queued at once; the pool runs 32 probes at a time while the rest
            // wait in its queue.
            for (long address = start; address <= end; address++) {
                final String hostIp = NetInfo.getIpFromLongUnsigned(address);
                completion.submit(() -> probe(hostIp));
            }
            // Takes exactly one result per address, or stops early on cancel. take blocks until
            // the next probe finishes.
            for (long i = 0; i < size && !isCancelled(); i++) {
                HostBean host = completion.take().get();
                if (host != null) {
                    if (host.ipAddress.equals(gatewayIp)) {
                        host.deviceType = HostBean.TYPE_GATEWAY;
                    }
                    // The phone's own address takes its MAC from NetInfo when NetInfo has one, and
                    // not from the ARP table.
                    if (net != null && host.ipAddress.equals(net.ip) && net.macAddress != null) {
                        host.hardwareAddress = net.macAddress;
                    } else {
                        host.hardwareAddress = getHardwareAddress(host.ipAddress);
                    }
                    if (!NOMAC.equals(host.hardwareAddress)) {
                        // A MAC such as 12:ab:34:cd:56:ef becomes 12AB34CD56EF. Its first six
                        // characters, 12AB34, are looked up as the vendor prefix, and the whole
                        // string is the saved-name key.
                        String mac = host.hardwareAddress.replace(":", "").toUpperCase();
                        host.nicVendor = queryString(nicDb, "SELECT vendor FROM oui WHERE mac = ?", mac.substring(0, Math.min(6, mac.length())));
                        String savedName = queryString(savesDb, "SELECT name FROM nic WHERE mac = ?", mac);
                        if (savedName != null) {
                            host.hostname = savedName;
                        }
                    }
                    publishProgress(host);
                }
                // Sent for every address, found or not; AbstractDiscovery counts these for
                // progress.
                publishProgress();
            }
        } catch (InterruptedException e) {
            // cancel(true) interrupts the wait for the next result
        } catch (ExecutionException e) {
            // A probe that threw ends the loop here, and the remaining results are not collected.
            Log.e(TAG, e.toString());
        } finally {
            // shutdownNow interrupts probes that are still running and drops queued ones, after a
            // cancel or an error alike.
            pool.shutdownNow();
            if (nicDb != null) {
                nicDb.close();
            }
            if (savesDb != null) {
                savesDb.close();
            }
        }
        return null;
    }

    /**
     * Runs on a pool thread. Returns null when the address does not answer.
     */
    private HostBean probe(String hostIp) {
        // Timing starts before the reachability probe, so a host found only on SSH reports both
        // waits: a 500 ms probe timeout plus a 20 ms connect gives about 520.
        long begin = System.currentTimeMillis();
        boolean found;
        InetAddress address;
        try {
            address = InetAddress.getByName(hostIp);
            // getByName on an address literal needs no lookup. An IOException from either call
            // counts as no answer.
            found = address.isReachable(TIMEOUT_REACH);
        } catch (IOException e) {
            return null;
        }
        if (!found) {
            // Hosts that drop the reachability probe may still have SSH open.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, PORT_SSH), TIMEOUT_REACH);
            } catch (IOException e) {
                return null;
            }
        }
        HostBean host = new HostBean();
        host.ipAddress = hostIp;
        host.responseTime = (int) (System.currentTimeMillis() - begin);
        // Gives the address text back when there is no reverse DNS entry.
        host.hostname = address.getCanonicalHostName();
        return host;
    }

    /**
     * Reads the host's MAC from the kernel's ARP table, "00:00:00:00:00:00" when it is not there
     * or the table cannot be read.
     */
    private String getHardwareAddress(String hostIp) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Columns: IP address, HW type, Flags, HW address, Mask, Device
                String[] columns = line.trim().split("\\s+");
                // The header row never matches an address, and the pattern keeps only a six-pair
                // hex address.
                if (columns.length >= 4 && columns[0].equals(hostIp) && columns[3].matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")) {
                    return columns[3];
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return NOMAC;
    }

    private static SQLiteDatabase openDb(DiscoveryActivity activity, String name) {
        try {
            // A failure to open is logged and reported as null, so the sweep goes on without that
            // database.
            return Db.openDb(activity, name);
        } catch (RuntimeException e) {
            Log.e(TAG, name + ": " + e);
            return null;
        }
    }

    private static String queryString(SQLiteDatabase db, String sql, String arg) {
        if (db == null) {
            return null;
        }
        try (Cursor cursor = db.rawQuery(sql, new String[]{arg})) {
            // Returns the first column of the first row, or null when nothing matches.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }
}
