/*
 * Tests scanning against DongleShadow nodes: what the list shows, which frames the dongle got and
 * in what order, how scan-set frames are split, and the All walk over channels 11 to 25.
 * startTwoNodesAndScan is shared by two tests. The second of them caps each read at 7 bytes, so
 * the same list has to come from frames that arrive in pieces.
 */
package com.renvolix.ipc.poc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.renvolix.ipc.poc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import zigbee.DongleShadow;

/** Scanning, and the rules it rests on. */
public class ScanTest extends AppTestBase {

    private int icon(int row) {
        // Gives the drawable resource that the row's signal icon was created from.
        return shadowOf(((ImageView) host.row(row).findViewById(R.id.img_lqi)).getBackground()).getCreatedFromResId();
    }

    private void startTwoNodesAndScan(int maxTransfer) {
        DongleShadow.Node hall = node(A1, 11, "HALL-LIGHT-0001");
        hall.lqi = 200;
        hall.zone = 5;
        hall.verMajor = 2;
        hall.verMinor = 3;
        DongleShadow.Node stairs = node(A2, 11, "STAIR-LIGHT-002");
        stairs.lqi = 30;
        // The yard node is on channel 12, so scanning channel 11 must not list it.
        start(1, hall, stairs, node(B1, 12, "YARD-SENSOR-003"));
        DongleShadow.setMaxTransfer(maxTransfer);
        scan();

        // Columns are index, channel, zone, address, version, remarks and mode; stairs keeps the
        // default zone and version, so it shows * and V1.0.
        assertEquals(Arrays.asList("1 | 11 | 5 | 00.12.4B.00.1A.01 | V2.3 | HALL-LIGHT-0001 | Disable",
                "2 | 11 | * | 00.12.4B.00.1A.02 | V1.0 | STAIR-LIGHT-002 | Disable"), host.rows());
        // The icon follows LQI: 200 draws wifi_05 and 30 draws wifi_01.
        assertEquals(R.drawable.wifi_05, icon(0));
        assertEquals(R.drawable.wifi_01, icon(1));
    }

    @Test
    public void scanListsTheChannelsNodesConfirmsThemAndPingsThem() {
        startTwoNodesAndScan(Integer.MAX_VALUE);

        List<Integer> codes = new ArrayList<>();
        for (byte[] frame : DongleShadow.frames()) {
            // Short frames have no byte [18], so they are recorded as 0xAA.
            codes.add(frame[0] == (byte) 0xAA ? 0xAA : frame[18] & 0xFF);
        }
        // channel; 3 clears, start, set; start again; two empty polls end it: channel, ping
        assertEquals(Arrays.asList(5, 1, 1, 1, 2, 3, 2, 5, 0xAA), codes);
        // The scan-set frame lists the two found nodes' tails, high octet first.
        byte[] set = frames(3).get(0);
        assertEquals(2, set[24]);
        assertEquals(0x1A01, (set[25] & 0xFF) << 8 | (set[26] & 0xFF));
        assertEquals(0x1A02, (set[27] & 0xFF) << 8 | (set[28] & 0xFF));
    }

    @Test
    public void framesSplitAcrossReadsAreJoined() {
        // A 7-byte cap per read splits every reply, including the 58-byte ping replies, over
        // several reads.
        startTwoNodesAndScan(7);
    }

    @Test
    public void scanSetFramesCarryAtMostTwentyNodes() {
        DongleShadow.Node[] nodes = new DongleShadow.Node[25];
        for (int i = 0; i < nodes.length; i++) {
            // %02X gives the tails 10.00 to 10.18, which makes 25 distinct addresses.
            nodes[i] = node(String.format("00.12.4B.00.10.%02X", i), 11, String.format("NODE-NUMBER-%03d", i));
        }
        start(1, nodes);
        scan();

        assertEquals(25, host.rows().size());
        List<Integer> counts = new ArrayList<>();
        for (byte[] frame : frames(3)) {
            counts.add((int) frame[24]);
        }
        // 25 nodes go out as a full frame of 20 and a second frame of 5.
        assertEquals(Arrays.asList(20, 5), counts);
    }

    @Test
    public void scanWithAllWalksChannelsElevenToTwentyFive() {
        start(0, node(A1, 11, "HALL-LIGHT-0001"), node(B1, 13, "YARD-SENSOR-003"));
        scan();
        // Walking 15 channels needs far more app time than the 15 seconds given to one scan.
        host.run(150000);

        assertEquals(2, host.rows().size());
        assertTrue(host.rows().get(1).startsWith("2 | 13 | * | " + B1));
        TreeSet<Integer> scanned = new TreeSet<>();
        for (byte[] frame : frames(2)) {
            // The scan-start channel byte is the channel plus 229, e.g. 240 for channel 11, so
            // subtracting 229 recovers the channel.
            scanned.add((frame[23] & 0xFF) - 229);
        }
        assertEquals("[11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25]", scanned.toString());

        // the next scan walks from 11 again
        scan();
        host.run(150000);
        // There are still two rows, so rescanning does not duplicate nodes.
        assertEquals(2, host.rows().size());
    }
}
