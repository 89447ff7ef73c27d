/*
 * Runs MahakaAdv.main in the same JVM against a TDS server started as a child process, capturing
 * everything it prints and comparing it as JSON. The child starts once for the class and is killed
 * after all tests. Each argument string is an unclosed JSON object to which the shared
 * host-and-port fragment is appended.
 */
package com.briletro.manis;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MahakaAdvTest {

	private static final String DENIED = "{'error':'Access denied, Invalid PG Card Number and Email'}";
	private static Process stub;
	private static String server;

	@BeforeClass
	public static void startStub() throws Exception {
		// Port 0 lets the OS pick a free port; the child prints the chosen port as its first
		// output line.
		stub = new ProcessBuilder("java", "stubs/SqlServerStub.java", "0").start();
		// Blocks until that line appears, so no test runs before the child is listening.
		server = ",'host':'localhost','port':" + new Scanner(stub.getInputStream()).nextLine() + "}";
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	private static void assertPrints(String expected, String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		MahakaAdv.main(args);
		System.setOut(out);
		// Parsing the expected text through JSONObject turns its single-quoted form into the
		// canonical form that main prints.
		assertEquals(new JSONObject(expected).toString(), printed.toString().trim());
	}

	@Test
	public void login() {
		assertPrints("{'list':[{'PGCardNo':'1001','EmailAddress':'ana@example.com','ActivePoint':'1200'}]}",
				"login", "{'PGCardNo':'1001','EmailAddress':'ana@example.com'" + server);
		assertPrints(DENIED, "login", "{'PGCardNo':'1001','EmailAddress':'budi@example.com'" + server);
	}

	@Test
	public void rewards() {
		// 600 points yields the 250 and 500 rewards but not the 1500 one.
		assertPrints("{'list':[{'Reward':'Coffee voucher','Points':'250'},{'Reward':'Movie ticket','Points':'500'}]}",
				"rewards", "{'Points':600" + server);
		assertPrints(DENIED, "rewards", "{'Points':100" + server);
	}

	@Test
	public void errors() {
		assertPrints("{'error':'2 arguments needed, command & json data'}", "login");
		assertPrints("{'error':'[PGCardNo] required'}", "login", "{'EmailAddress':'x'" + server);
		assertPrints("{'error':'[EmailAddress] required'}", "login", "{'PGCardNo':'1001'" + server);
		assertPrints("{'error':'[Points] required'}", "rewards", "{'PGCardNo':'1001'" + server);
		// A non-numeric Points value is expected to end in the connection-failure message, not a
		// validation error.
		assertPrints("{'error':'Connection failed, please try again in few minutes'}", "rewards", "{'Points':'many'" + server);
	}
}
