// Stand-in for a network thermal printer (a device): it listens on 127.0.0.1 on a TCP port
// (9100 unless given) and appends every byte it receives to a file, or to stdout when none is
// given. It prints nothing itself and answers nothing, like a raw port-9100 printer.
//   java stubs/NetworkPrinter.java [port] [file]
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Handles connections one at a time, copying each until the client closes, then flushing before
 * accepting the next.
 */
public class NetworkPrinter {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        OutputStream out = args.length > 1 ? new FileOutputStream(args[1], true) : System.out;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.err.println("Network printer stand-in listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                    in.transferTo(out);
                    out.flush();
                }
            }
        }
    }
}
