package org.pritador.siam.distributed;

import java.text.ParseException;

import org.apache.log4j.Logger;

/**
 * Parses the data of a device's packets into named fields.
 */
public abstract class PacketParser {

    protected static Logger _log4j = Logger.getLogger(PacketParser.class);

    /**
     * A named value parsed from a packet.
     */
    public static class Field {

        String _name;
        Object _value;

        public Field(String name, Object value) {
            _name = name;
            _value = value;
        }

        public String getName() {
            return _name;
        }

        public Object getValue() {
            return _value;
        }
    }

    /**
     * Returns the fields of the packet's data; throws when the data can't be parsed.
     */
    public abstract Field[] parseFields(SensorDataPacket packet) throws ParseException;

    /**
     * Returns the field of the given name, or null if there is none.
     */
    public static Field getField(Field[] fields, String name) {
        // With duplicate names the first match wins; a null entry or a field with a null name
        // throws NullPointerException.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return fields[i];
            }
        }
        return null;
    }
}
