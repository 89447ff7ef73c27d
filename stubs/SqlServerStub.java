// A stand-in for SQL Server, not SQL Server: enough TDS, unencrypted, for mssql-jdbc 9.4.1 to run the two procedures.
import static java.nio.charset.StandardCharsets.UTF_16LE;

import java.net.*;
import java.nio.*;
import java.util.*;

public class SqlServerStub {

	static final String[][] MEMBERS = { { "PGCardNo", "EmailAddress", "ActivePoint" },
			{ "1001", "ana@example.com", "1200" }, { "1002", "budi@example.com", "300" } };
	static final String[][] REWARDS = { { "Reward", "Points" },
			{ "Coffee voucher", "250" }, { "Movie ticket", "500" }, { "Dinner for two", "1500" } };
	static final byte[] COLLATION = { 9, 4, (byte) 0xD0, 0, 0x34 };

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 1433, 50, InetAddress.getLoopbackAddress());
		System.out.println(server.getLocalPort());
		while (true) {
			try (Socket s = server.accept()) {
				var in = s.getInputStream();
				while (true) {
					byte[] header = in.readNBytes(8);
					byte[] payload = in.readNBytes(((header[2] & 255) << 8 | header[3] & 255) - 8);
					ByteBuffer r = ByteBuffer.allocate(8000).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] { 4, 1, 0, 0, 0, 0, 1, 0 });
					if (header[0] == 0x12) { // prelogin: encryption not supported
						r.put(new byte[] { 0, 0, 11, 0, 6, 1, 0, 17, 0, 1, -1, 15, 0, 0, 0, 0, 0, 2 });
					} else if (header[0] == 0x10) { // login: collation, login ack, done
						// This reply acknowledges any login without checking user or password,
						// whereas SQL Server rejects bad credentials.
						r.put(new byte[] { (byte) 0xE3, 8, 0, 7, 5 }).put(COLLATION).put(new byte[] { 0, (byte) 0xAD, 10, 0, 1, 0x74, 0, 0, 4, 0, 15, 0, 0, 0 });
						r.put((byte) 0xFD).put(new byte[12]);
					} else {
						query(ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN), r);
					}
					r.order(ByteOrder.BIG_ENDIAN).putShort(2, (short) r.position());
					s.getOutputStream().write(r.array(), 0, r.position());
				}
			} catch (Exception e) {
				// hung up: the driver then throws
			}
		}
	}

	// runs the procedure of an sp_executesql call and writes its result set
	static void query(ByteBuffer b, ByteBuffer r) {
		b.position(b.getInt() + 6);
		List<String> p = new ArrayList<>();
		while (b.hasRemaining()) {
			int skip = (b.get() & 255) * 2 + 9; // name, status, type, max length, collation
			byte[] value = new byte[b.position(b.position() + skip).getShort()];
			b.get(value);
			p.add(new String(value, UTF_16LE));
		}
		String[][] table = p.get(0).startsWith("EXEC sp_PGGetActivePoint ") ? MEMBERS : REWARDS;
		if (table == REWARDS && !p.get(0).startsWith("EXEC sp_PGGetRewards ")) {
			// On an unknown statement this throws, and the catch in main drops the connection; SQL
			// Server would instead send an error token and keep the session open.
			throw new IllegalArgumentException(p.get(0));
		}
		r.put((byte) 0x81).putShort((short) table[0].length);
		for (String name : table[0]) {
			r.putInt(0).putShort((short) 1).put((byte) 0xE7).putShort((short) 200).put(COLLATION);
			r.put((byte) name.length()).put(name.getBytes(UTF_16LE));
		}
		long count = 0;
		for (int i = 1; i < table.length; i++) {
			String[] row = table[i];
			if (table == MEMBERS ? row[0].equals(p.get(2)) && row[1].equalsIgnoreCase(p.get(3)) : Integer.parseInt(row[1]) <= Integer.parseInt(p.get(2))) {
				count++;
				r.put((byte) 0xD1);
				for (String cell : row) {
					r.putShort((short) (cell.length() * 2)).put(cell.getBytes(UTF_16LE));
				}
			}
		}
		r.put((byte) 0xFD).putShort((short) 0x10).putShort((short) 0).putLong(count);
	}
}
