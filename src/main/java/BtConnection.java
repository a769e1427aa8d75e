/*
 * Holds the Bluetooth state shared by client and server, all of it static except receiveMtu: the
 * local device, one L2CAP link, the two service UUIDs, and the connected and dataAvailable flags.
 * Subclasses open the link; send, receive and disconnect then work on it.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;

public abstract class BtConnection {
    public static LocalDevice localDevice;
    public static L2CAPConnection connection;
    public static UUID[] uuids = null;
    public static int accessCode = 0;
    public static boolean connected;
    public static boolean dataAvailable;
    
    public int receiveMtu;
    public static int transmitMtu;

    public BtConnection(final int code, final String uuid) {
        // accessCode is set to GIAC whatever code is passed.
        accessCode = DiscoveryAgent.GIAC;
        uuids = new UUID[2];
        uuids[0] = new UUID(256L);
        // The false flag parses uuid as a full 128-bit hex UUID rather than a short one.
        uuids[1] = new UUID(uuid, false);
        connected = false;
        this.receiveMtu = 0;
        connection = null;
        try {
            localDevice = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException ex) {
        }
    }

    public static int send(final byte[] buf) {
        // Packets must be strictly shorter than the transmit MTU. transmitMtu is 0 until a link
        // opens, so every send returns 0 before that.
        if (buf.length < transmitMtu) {
            if (!connected) {
                return 0;
            }
            try {
                connection.send(buf);
            } catch (IOException ex) {
                return 0;
            }
            return buf.length;
        }
        return 0;
    }

    public static int receive(final byte[] buf) {
        try {
            // Never blocks: returns 0 when no packet is waiting or when reading fails.
            if (!connection.ready()) {
                return 0;
            }
            return connection.receive(buf);
        } catch (IOException ex) {
            return 0;
        }
    }

    public static boolean disconnect() {
        // connected is cleared even when there is no link; the method returns true only when an
        // open link closed, and a failed close leaves connection set.
        connected = false;
        if (connection != null) {
            try {
                connection.close();
                connection = null;
                return true;
            } catch (IOException ex) {
                return false;
            }
        }
        return false;
    }

}
