package org.pritador.siam.devices.workhorse;

import java.text.ParseException;

import org.apache.log4j.Logger;
import org.pritador.siam.distributed.PacketParser;
import org.pritador.siam.distributed.SensorDataPacket;

/**
 * Parses the velocities of an RDI Workhorse ADCP's PD0 binary ensemble.
 */
public class WorkhorsePacketParser extends PacketParser {

    protected static Logger _log4j = Logger.getLogger(WorkhorsePacketParser.class);

    String _name;

    public WorkhorsePacketParser(String name) {
        _name = name;
    }

    /**
     * Returns velocityX, velocityY and velocityZ, the first depth cell's velocities of beams 1
     * to 3, in m/s; NaN where the instrument marked a velocity bad.
     */
    public Field[] parseFields(SensorDataPacket packet) throws ParseException {

        byte[] data = packet.getDataBuffer();
        // The header's bytes 0 to 5 are read below (ID, byte count, and the count of data types in
        // byte 5), so anything shorter cannot be checked.
        if (data.length < 6) {
            throw new ParseException("Ensemble too short for its header: "+data.length+" bytes", data.length);
        }
        if (data[0] != 0x7F || data[1] != 0x7F) {
            throw new ParseException("Wrong header ID, not 7F7F", 0);
        }
        // N counts the ensemble's bytes without its 2-byte checksum.
        int numBytes = unsigned16(data, 2);
        // Masked so that 0x80 to 0xFF read as 128 to 255 rather than negative counts.
        int numTypes = data[5] & 0xFF;
        // The checksum sits at numBytes and numBytes+1, and the offset table of 2 bytes a type
        // must fit inside numBytes; for example, 2 types need numBytes of at least 10.
        if (data.length < numBytes+2 || numBytes < 6+2*numTypes) {
            throw new ParseException("Ensemble of "+data.length+" bytes too short for the "+
                                     numBytes+" bytes its header says", data.length);
        }
        // An int cannot overflow here: at most 65535 bytes of 255 each.
        int sum = 0;
        for (int i = 0; i < numBytes; i++) {
            sum += data[i] & 0xFF;
        }
        // Only the low 16 bits of the byte sum are stored.
        if ((sum & 0xFFFF) != unsigned16(data, numBytes)) {
            throw new ParseException("Checksum does not match", numBytes);
        }

        for (int i = 0; i < numTypes; i++) {
            // Offsets count from the ensemble's first byte.
            int offset = unsigned16(data, 6+2*i);
            // The bound is checked before the two ID bytes are read.
            boolean isVelocity = offset+2 <= numBytes && data[offset] == 0x00 && data[offset+1] == 0x01;
            // A velocity type needs its 2-byte ID and a full first depth cell of four 2-byte
            // beams, 10 bytes in all, though only three beams are returned.
            if (offset+2 > numBytes || (isVelocity && offset+10 > numBytes)) {
                throw new ParseException("Data type "+(i+1)+" at offset "+offset+
                                         " lies past the ensemble's "+numBytes+" bytes", offset);
            }
            if (isVelocity) {
                // Only the first velocity type counts; any later ones are never looked at.
                return new Field[] {
                    new Field("velocityX", velocity(data, offset+2)),
                    new Field("velocityY", velocity(data, offset+4)),
                    new Field("velocityZ", velocity(data, offset+6))
                };
            }
        }
        throw new ParseException("Ensemble has no velocity data type", 6);
    }


    static int unsigned16(byte[] data, int pos) {
        // Little-endian: the low byte comes first.
        return (data[pos] & 0xFF) | (data[pos+1] & 0xFF) << 8;
    }


    /** Reads a signed 16-bit velocity in mm/s and returns it in m/s; -32768 marks a bad one. */
    static Double velocity(byte[] data, int pos) {
        // The short cast sign-extends, so bytes 38 FE give -456.
        int mmPerSec = (short)unsigned16(data, pos);
        return mmPerSec == -32768 ? Double.NaN : mmPerSec/1000.0;
    }
}
