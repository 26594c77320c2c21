// Stand-in for the control server (ctrl-server.example, port 4660), which commands the home's
// other machines and isn't rebuilt here: it listens on a port and prints each command it gets.
// Run: java stubs/ctrl-server/CtrlServer.java [port]
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class CtrlServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4660;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Listening on port " + server.getLocalPort());
            while (true) {
                try (Socket client = server.accept()) {
                    // The app sends one command, such as #9024$, and closes the connection.
                    InputStream in = client.getInputStream();
                    ByteArrayOutputStream command = new ByteArrayOutputStream();
                    in.transferTo(command);
                    System.out.println(command.toString(StandardCharsets.US_ASCII));
                }
            }
        }
    }
}
