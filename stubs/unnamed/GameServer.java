// Stand-in for the game server: takes one client, unseals its login block with the private key,
// keys its own IsaacCipher with the seeds and plays a session script, a packet a line, then closes.
// A line: the opcode, then b:V (byte), s:V (short), i:V (int) or N:V (a field of N bits);
// "wait N" waits N cycles; # starts a comment.
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public final class GameServer {

    // The private half of the key in client.RSA_MODULUS.
    private static final BigInteger RSA_PRIVATE_EXPONENT = new BigInteger("1532763456993330106680798207511412625996146688027446685292909154782848090467199895376083349679791121851432668455506265865096315214338556577586176416881891137051549294428490830520656998809222847417493485059514652151197444520607538304480088470371107362364269906541990922966279573850910897619195020877138623655");

    // GameServer <script> <port>
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]))) {
            serve(server, Files.readAllLines(Paths.get(args[0])));
        }
    }

    public static void serve(ServerSocket server, List<String> script) throws IOException, InterruptedException {
        try (Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] sealed = new byte[in.readUnsignedByte()];
            in.readFully(sealed);
            PacketBuffer login = new PacketBuffer(new BigInteger(sealed).modPow(RSA_PRIVATE_EXPONENT, client.RSA_MODULUS).toByteArray());
            login.readUnsignedByte();
            int[] seeds = new int[4];
            for (int i = 0; i < 4; i++) {
                seeds[i] = login.readInt();
            }

            IsaacCipher cipher = new IsaacCipher(seeds);
            for (String line : script) {
                String[] tokens = line.trim().split("\\s+");
                if (tokens[0].isEmpty() || tokens[0].startsWith("#")) {
                    continue;
                }

                if (tokens[0].equals("wait")) {
                    Thread.sleep(20L * Integer.parseInt(tokens[1]));
                    continue;
                }

                PacketBuffer out = new PacketBuffer(new byte[64]);
                out.cipher = cipher;
                out.writeOpcode(Integer.parseInt(tokens[0]));
                out.bitPosition = out.position * 8;
                for (int i = 1; i < tokens.length; i++) {
                    String type = tokens[i].substring(0, tokens[i].indexOf(':'));
                    int value = Integer.parseInt(tokens[i].substring(type.length() + 1));
                    if (Character.isDigit(type.charAt(0))) {
                        for (int bit = Integer.parseInt(type) - 1; bit >= 0; bit--, out.bitPosition++) {
                            out.buffer[out.bitPosition >> 3] |= (value >> bit & 1) << (7 - (out.bitPosition & 7));
                        }

                        out.position = (out.bitPosition + 7) / 8;
                        continue;
                    }

                    if (type.equals("b")) {
                        out.writeByte(value);
                    } else if (type.equals("s")) {
                        out.writeShort(value);
                    } else {
                        out.writeInt(value);
                    }

                    out.bitPosition = out.position * 8;
                }

                socket.getOutputStream().write(out.buffer, 0, out.position);
            }
        }
    }
}
