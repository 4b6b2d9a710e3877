/*
 * Runs a MockFtpServer fake server with one account and an in-memory Unix file system, and points
 * an instance's FTP connectors at it. The tests upload and download text and binary files,
 * reconnect after a server restart, get a login refused, and recover from transfers cut off part
 * way. The same FileSystem object outlives each restart, so files stored earlier stay visible.
 * Reconnects are counted through the server log.
 */
package palio.connectors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.mockftpserver.core.command.CommandHandler;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import palio.Instance;
import palio.PalioException;
import palio.TestServer;

/** An instance's ftp:// connectors against an FTP server on this machine. */
class FTPConnectorTest {

    /**
     * Port 0 lets the fake server choose a free port, which is read back with
     * getServerControlPort. The account's home directory must already exist in the given file
     * system.
     */
    static FakeFtpServer ftp(int port, FileSystem files) {
        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(port);
        server.addUserAccount(new UserAccount("jan", "tajne", "/dom"));
        server.setFileSystem(files);
        server.start();
        return server;
    }

    /**
     * Builds one connector element for TestServer.start. The password sits in a property element,
     * so a wrong value gives a connector that the server refuses at login.
     */
    static String connector(String name, int port, String password) {
        return "<connector name='" + name + "' url='ftp://127.0.0.1:" + port + "'><property name='user' value='jan'/>"
                + "<property name='password' value='" + password + "'/></connector>";
    }

    /** Answers the first command with a part of a transfer and a dropped connection, the next ones as before. */
    static CommandHandler breaksFirst(CommandHandler handler, Consumer<Session> part) {
        // A one-element array is used because the lambda can only capture effectively final
        // locals, yet it must flip this flag after the first call.
        boolean[] broken = {false};
        return (command, session) -> {
            if (broken[0]) {
                handler.handleCommand(command, session);
                return;
            }
            // The flag is set before the partial transfer, so the retried command goes to the real
            // handler even if part throws.
            broken[0] = true;
            session.sendReply(150, "Opening");
            session.openDataConnection();
            part.accept(session);
            // Closing the session drops the control connection, and the connector has to notice
            // this, reconnect and repeat the command.
            session.close();
        };
    }

    @Test
    void storesAndRetrievesFilesReconnectingOnceAndRefusesAWrongPassword() throws Exception {
        FileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/dom"));
        FakeFtpServer server = ftp(0, files);
        int port = server.getServerControlPort();
        File dir = TestServer.start("files", connector("ftp", port, "tajne") + connector("wrong", port, "zle"));
        Instance instance = TestServer.instance("files");
        FTPConnector ftp = (FTPConnector) instance.getConnector("ftp");
        File local = new File(dir, "a.txt");
        Files.writeString(local.toPath(), "zawartość pliku");

        ftp.storeFile("/dom/a.txt", local.getPath());
        assertEquals("zawartość pliku", new String(((FileEntry) files.getEntry("/dom/a.txt")).createInputStream()
                .readAllBytes(), "UTF-8"));
        ftp.retriveFile("/dom/a.txt", new File(dir, "b.txt").getPath());
        assertEquals("zawartość pliku", Files.readString(new File(dir, "b.txt").toPath()));

        // The bytes mix LF, CRLF, a byte above 127 and a control byte, so any line-ending or
        // charset conversion during transfer would make the arrays differ.
        byte[] bytes = {'a', '\n', 'b', '\r', '\n', (byte) 200, 13, 10, 7};
        File binary = new File(dir, "c.bin");
        Files.write(binary.toPath(), bytes);
        ftp.storeFile("/dom/c.bin", binary.getPath());
        assertArrayEquals(bytes, ((FileEntry) files.getEntry("/dom/c.bin")).createInputStream().readAllBytes());
        ftp.retriveFile("/dom/c.bin", new File(dir, "d.bin").getPath());
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "d.bin").toPath()));

        // Restarting on the same port with the same file system breaks the connector's open
        // connection. The next store must reconnect, log it, and still write the file.
        server.stop();
        server = ftp(port, files);
        ftp.storeFile("/dom/c.txt", local.getPath());
        assertTrue(files.exists("/dom/c.txt"));
        assertTrue(TestServer.log().contains("Connector ftp Reconnect"), TestServer.log());

        PalioException refused = assertThrows(PalioException.class,
                () -> ((FTPConnector) instance.getConnector("wrong")).storeFile("/dom/d.txt", local.getPath()));
        // 530 is the FTP reply for a failed login, and finding it shows that the server's reply is
        // carried into the exception message.
        assertTrue(refused.getMessage().contains("530"), refused.getMessage());
        assertFalse(files.exists("/dom/d.txt"));

        // the first STOR and the first RETR from now on move a part of the file and drop the connection
        int reconnects = TestServer.log().split("Connector ftp Reconnect", -1).length;
        server.setCommandHandler("STOR", breaksFirst(server.getCommandHandler("STOR"), Session::readData));
        server.setCommandHandler("RETR", breaksFirst(server.getCommandHandler("RETR"), session -> {
            // The broken RETR sends only three bytes before closing. A download without a retry
            // would therefore leave a three-byte local file instead of the full text.
            session.sendData("abc".getBytes(), 3);
            session.closeDataConnection();
        }));
        ftp.storeFile("/dom/e.txt", local.getPath());
        assertEquals("zawartość pliku", new String(((FileEntry) files.getEntry("/dom/e.txt")).createInputStream()
                .readAllBytes(), "UTF-8"));
        ftp.retriveFile("/dom/e.txt", new File(dir, "e.txt").getPath());
        assertEquals("zawartość pliku", Files.readString(new File(dir, "e.txt").toPath()));
        // split with limit -1 keeps trailing empty pieces, so the length is always the number of
        // occurrences plus one. Two more means one reconnect for the broken STOR and one for the
        // broken RETR.
        assertEquals(reconnects + 2, TestServer.log().split("Connector ftp Reconnect", -1).length);
        server.stop();
    }
}
