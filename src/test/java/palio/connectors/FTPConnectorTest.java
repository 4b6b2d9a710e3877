package palio.connectors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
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

    static FakeFtpServer ftp(int port, FileSystem files) {
        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(port);
        server.addUserAccount(new UserAccount("jan", "tajne", "/dom"));
        server.setFileSystem(files);
        server.start();
        return server;
    }

    static String connector(String name, int port, String password) {
        return "<connector name='" + name + "' url='ftp://127.0.0.1:" + port + "'><property name='user' value='jan'/>"
                + "<property name='password' value='" + password + "'/></connector>";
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

        byte[] bytes = {'a', '\n', 'b', '\r', '\n', (byte) 200, 13, 10, 7};
        File binary = new File(dir, "c.bin");
        Files.write(binary.toPath(), bytes);
        ftp.storeFile("/dom/c.bin", binary.getPath());
        assertArrayEquals(bytes, ((FileEntry) files.getEntry("/dom/c.bin")).createInputStream().readAllBytes());
        ftp.retriveFile("/dom/c.bin", new File(dir, "d.bin").getPath());
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "d.bin").toPath()));

        server.stop();
        server = ftp(port, files);
        ftp.storeFile("/dom/c.txt", local.getPath());
        assertTrue(files.exists("/dom/c.txt"));
        assertTrue(TestServer.log().contains("Connector ftp Reconnect"), TestServer.log());

        PalioException refused = assertThrows(PalioException.class,
                () -> ((FTPConnector) instance.getConnector("wrong")).storeFile("/dom/d.txt", local.getPath()));
        assertTrue(refused.getMessage().contains("530"), refused.getMessage());
        assertFalse(files.exists("/dom/d.txt"));
        server.stop();
    }
}
