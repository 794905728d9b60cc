package org.pritador.siam.distributed;

import org.apache.log4j.Logger;

/**
 * A packet of raw data read from one device.
 */
public class SensorDataPacket {

    protected static Logger _log4j = Logger.getLogger(SensorDataPacket.class);

    long _sourceID;
    long _recordType;
    byte[] _dataBuffer;

    /**
     * Creates a packet of the given device with an empty data buffer of maxDataSize bytes.
     */
    public SensorDataPacket(long sourceID, int maxDataSize) {
        _sourceID = sourceID;
        // Until setDataBuffer replaces it, the buffer is maxDataSize bytes long, whatever was read
        // into it.
        _dataBuffer = new byte[maxDataSize];
    }

    public void setRecordType(long recordType) {
        _recordType = recordType;
    }

    public void setDataBuffer(byte[] dataBuffer) {
        // The array itself is kept, so later writes to it by the caller show in the packet.
        _dataBuffer = dataBuffer;
    }

    public byte[] getDataBuffer() {
        return _dataBuffer;
    }
}
