// Stand-in for the live server of the charging stations (live.parkingservice.example, Socket.IO),
// written from the client's calls in Requests, not from the product. It signs the app's user in
// against the backend's state and plays the stations: StartCharge takes a connector through
// Preparing to Charging and sends its consumption, StopCharge makes it Available again. The
// connectors are the backend's own, so ConsolidatedData shows the same status.
package stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class LiveServer {
    static final String HOST = "live.parkingservice.example";
    /** ChargingUserId of a connector nobody uses. */
    static final String NOBODY = "000000000000000000000000";
    /** Power the stand-in stations charge with, in W. */
    static final float POWER = 7400;

    private static SocketIOServer server;
    private static final ScheduledExecutorService STATIONS = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stub-stations");
        thread.setDaemon(true);
        return thread;
    });

    private LiveServer() {
    }

    static synchronized void start() throws Exception {
        if (server != null) return;
        Configuration configuration = new Configuration();
        // Listens where the hosts file (-Djdk.net.hosts.file) points the live server's name, with the backend's key
        configuration.setHostname(InetAddress.getByName(HOST).getHostAddress());
        configuration.setPort(443);
        // as the backend does: the port binds again while the last run's connections are in TIME_WAIT
        configuration.getSocketConfig().setReuseAddress(true);
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12"))) {
            configuration.setKeyStore(new ByteArrayInputStream(in.readAllBytes()));
        }
        configuration.setKeyStorePassword(System.getProperty("stubs.storepass", "changeit"));
        configuration.setKeyStoreFormat("PKCS12");
        SocketIOServer socketServer = new SocketIOServer(configuration);
        socketServer.addEventListener("SignIn", Map.class, (client, data, ack) -> signIn(client, data));
        socketServer.addEventListener("StartCharge", Map.class, (client, data, ack) -> startCharge(client, data));
        socketServer.addEventListener("StopCharge", Map.class, (client, data, ack) -> stopCharge(client, data));
        socketServer.start();
        server = socketServer;
    }

    /** {email, token, customer}, as the HTTP headers: a wrong one is disconnected, a right one gets every connector's status. */
    private static void signIn(SocketIOClient client, Map<?, ?> data) {
        synchronized (Backend.LOCK) {
            State state = Backend.state();
            State.User user = state.user(String.valueOf(data.get("customer")), String.valueOf(data.get("email")));
            if (user == null || !String.valueOf(data.get("token")).equalsIgnoreCase(user.passwordHash) || !"active".equals(user.status)) {
                client.disconnect();
                return;
            }
            client.set("customer", user.customer);
            client.set("userId", user.id);
            for (State.Connector connector : state.connectors) {
                if (connector.customer.equalsIgnoreCase(user.customer)) sendStatus(client, connector);
            }
        }
    }

    /** {ChargerId, ConnectorId}: a free connector, or one the user is on, starts charging for him. */
    private static void startCharge(SocketIOClient client, Map<?, ?> data) {
        synchronized (Backend.LOCK) {
            State.Connector connector = connector(client, data);
            if (connector == null) return;
            String userId = client.get("userId");
            boolean free = NOBODY.equals(connector.ChargingUserId) || userId.equals(connector.ChargingUserId);
            if (free && ("Available".equals(connector.Status) || "Preparing".equals(connector.Status))) {
                connector.ChargingUserId = userId;
                connector.Status = "Preparing";
                connector.CurrentPower = 0;
                connector.CurrentChargedEnergy = 0;
                // The vehicle answers a moment later and the charge begins
                STATIONS.schedule(() -> charge(client, connector), 300, TimeUnit.MILLISECONDS);
            }
            sendStatus(client, connector);
        }
    }

    private static void charge(SocketIOClient client, State.Connector connector) {
        synchronized (Backend.LOCK) {
            if (!"Preparing".equals(connector.Status) || !Backend.state().connectors.contains(connector)) return;
            connector.Status = "Charging";
            connector.CurrentPower = POWER;
            sendStatus(client, connector);
            sendConsumption(client, connector);
        }
        long started = System.nanoTime();
        ScheduledFuture<?>[] meter = new ScheduledFuture<?>[1];
        meter[0] = STATIONS.scheduleAtFixedRate(() -> {
            synchronized (Backend.LOCK) {
                if (!"Charging".equals(connector.Status) || !client.isChannelOpen() || !Backend.state().connectors.contains(connector)) {
                    meter[0].cancel(false);
                    return;
                }
                // Wh charged at constant power since the start
                connector.CurrentChargedEnergy = POWER * (System.nanoTime() - started) / 3.6e12f;
                sendConsumption(client, connector);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /** {ChargerId, ConnectorId}: the user's charge stops and the connector is free again. */
    private static void stopCharge(SocketIOClient client, Map<?, ?> data) {
        synchronized (Backend.LOCK) {
            State.Connector connector = connector(client, data);
            if (connector == null) return;
            if (client.get("userId").equals(connector.ChargingUserId)) {
                connector.Status = "Available";
                connector.ChargingUserId = NOBODY;
                connector.CurrentPower = 0;
            }
            sendStatus(client, connector);
        }
    }

    /** The connector named by the command, of the signed-in user's customer; null before SignIn. */
    private static State.Connector connector(SocketIOClient client, Map<?, ?> data) {
        String customer = client.get("customer");
        if (customer == null) return null;
        return Backend.state().connectors.stream().filter(c -> c.customer.equalsIgnoreCase(customer)
                && c.ChargerId.equals(data.get("ChargerId")) && c.ConnectorId.equals(data.get("ConnectorId"))).findFirst().orElse(null);
    }

    /** ChargeEvent: the fields of the client's ChargingStationModels.ChargeEventData. */
    private static void sendStatus(SocketIOClient client, State.Connector connector) {
        client.sendEvent("ChargeEvent", Backend.m("ChargerId", connector.ChargerId, "ConnectorId", connector.ConnectorId,
                "Status", connector.Status, "chargingUserId", connector.ChargingUserId));
    }

    /** ChargeConsumption: the charger, then ChargeConsumptionData (E Wh, P W, C the connector number). */
    private static void sendConsumption(SocketIOClient client, State.Connector connector) {
        client.sendEvent("ChargeConsumption", connector.ChargerId, Backend.m("E", connector.CurrentChargedEnergy,
                "P", connector.CurrentPower, "C", Integer.parseInt(connector.ConnectorId)));
    }
}
