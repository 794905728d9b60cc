/*
 * Tests WorkhorsePacketParser on ensembles built byte by byte: one with known velocities checks
 * the mm/s to m/s conversion and the bad-value marker, and altered copies check that each broken
 * form is refused with its own message; GetADCPTest reuses ensemble.
 */
package org.pritador.siam.devices.workhorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.Arrays;

import org.junit.Test;
import org.pritador.siam.distributed.PacketParser;
import org.pritador.siam.distributed.SensorDataPacket;

public class WorkhorsePacketParserTest {

    /**
     * A PD0 ensemble: a 4-byte fixed leader, then a data type of the given ID (0x0100 for
     * velocity, little-endian) holding the given velocities in mm/s, four a depth cell.
     */
    public static byte[] ensemble(int typeID, int... velocities) {
        // Sixteen bytes come before the velocities: a 6-byte header, two 2-byte offsets, the
        // 4-byte leader and the 2-byte type ID; four velocities give 24, and the 2-byte checksum
        // makes 26.
        int numBytes = 16+2*velocities.length;
        ByteBuffer buf = ByteBuffer.allocate(numBytes+2).order(ByteOrder.LITTLE_ENDIAN);
        // Written little-endian, 0x200 puts 0 in byte 4 and 2 in byte 5, the count of data types.
        buf.put((byte)0x7F).put((byte)0x7F).putShort((short)numBytes).putShort((short)0x200);
        // The leader at offset 10 begins with 00 00, so the parser passes over it; the type ID at
        // 14 written little-endian as 0x0100 gives 00 01, the velocity ID.
        buf.putShort((short)10).putShort((short)14).putInt(0).putShort((short)typeID);
        for (int v : velocities) {
            buf.putShort((short)v);
        }
        int sum = 0;
        for (int i = 0; i < numBytes; i++) {
            sum += buf.get(i) & 0xFF;
        }
        // Casting to short keeps the sum's low 16 bits, which the parser compares.
        return buf.putShort((short)sum).array();
    }

    static PacketParser.Field[] parse(byte[] data) throws ParseException {
        SensorDataPacket pkt = new SensorDataPacket(1645, 2048);
        pkt.setDataBuffer(data);
        return new WorkhorsePacketParser("ADCP").parseFields(pkt);
    }

    @Test
    public void readsFirstDepthCellInMetresPerSecond() throws ParseException {
        // The fourth value and the second depth cell are ignored; -32768 is read as bad and gives
        // NaN, which assertEquals matches because Double.equals treats NaN as equal to itself.
        PacketParser.Field[] fields = parse(ensemble(0x0100, 123, -456, -32768, 7, 9, 9, 9, 9));
        assertEquals(0.123, PacketParser.getField(fields, "velocityX").getValue());
        assertEquals(-0.456, PacketParser.getField(fields, "velocityY").getValue());
        assertEquals(Double.NaN, PacketParser.getField(fields, "velocityZ").getValue());
    }

    @Test
    public void refusesBrokenEnsembles() {
        byte[] wrongHeader = ensemble(0x0100, 1, 2, 3, 4);
        wrongHeader[1] = 0x7E;
        byte[] badChecksum = ensemble(0x0100, 1, 2, 3, 4);
        // Byte 16 is the first velocity's low byte, so the stored checksum no longer matches.
        badChecksum[16]++;
        Object[][] cases = {{wrongHeader, "header ID"}, {badChecksum, "Checksum"},
                            {ensemble(0x0200, 1, 2, 3, 4), "no velocity"},
                            {Arrays.copyOf(badChecksum, 20), "too short"}};
        for (Object[] c : cases) {
            ParseException e = assertThrows(ParseException.class, () -> parse((byte[])c[0]));
            assertTrue(e.getMessage(), e.getMessage().contains((String)c[1]));
        }
    }
}
