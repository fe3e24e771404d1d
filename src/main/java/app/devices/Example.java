/*
 * Opens the network database and loads its topology. It then prints each network's header line and
 * serialized device tree, and last the disconnected-device report in CSV form. Connection details
 * come from environment variables with local defaults.
 */
package app.devices;

import java.sql.SQLException;

/**
 * The example: loads the topology of the network database and prints each network with its
 * device tree, then the disconnected-device report.
 *
 * Connection settings come from the environment: DB_URL (default jdbc:mariadb://127.0.0.1:DB_PORT/,
 * DB_PORT default 3307), DB_USER (default root) and DB_PASSWORD (default empty).
 */
public class Example
{
    /**
     * An unset variable yields the fallback; a variable set to an empty string is kept as empty.
     */
    static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value == null ? fallback : value;
    }

    /**
     * Opens a session on the network database ("network") or the local one ("local").
     */
    public static DbSession open(String which) throws SQLException {
        String url = setting("DB_URL", "jdbc:mariadb://127.0.0.1:" + setting("DB_PORT", "3307") + "/");
        // The base URL must end with a slash because the database name is appended directly. Any
        // argument other than local selects the network database.
        return new DbSession(url + (which.equals("local") ? "devicelocal" : "network"), setting("DB_USER", "root"), setting("DB_PASSWORD", ""));
    }

    public static void main(String[] args) throws SQLException {
        DbSession network = open("network");
        Topology topology = new Topology();
        topology.loadFromDatabase(network);
        for (NetworkInfo info : topology.getNetworks()) {
            System.out.println("Network " + info.showNumber + ": " + info.name + " (top parent " + info.topParent + ")");
            System.out.println(XmlUtil.serialize(topology.getNetworkDocument(info)));
        }
        System.out.println(DisconnectedReport.getDisconnectedReport(network, null, "csv", true));
    }
}
