/*
 * Tests the server's texture assets end to end: each test starts a fresh host, clears the player's
 * request count, and wraps NpcNetwork.clientReceiver so every response is recorded in seen before
 * the real receiver gets it. Files go under NpcFiles' upload folder and are named by ids built
 * from NpcTextureAssets.PREFIX, and the client asks for them through NpcAssetClient.resolve and
 * page. The asset worker answers on its own thread, so tests tick until the expected response
 * appears, for up to 5 seconds. The tests cover the chunked transfer, catalog paging, refused
 * files being remembered, a transfer out of order and the per-player request cap.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

import net.lorvifen.npc.client.NpcAssetClient;
import net.lorvifen.npc.client.TextureAssetPage;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Server texture assets under the config folder, sent to the client in Base64 chunks when it resolves them. */
class NpcAssetUploadTest {
    /**
     * Compared by identity with assertSame to tell whether the client has replaced it with a real
     * texture.
     */
    private static final Identifier FALLBACK = LorvifenNpc.id("fallback");
    private StandInLauncher host;
    private final List<NpcNetwork.Response> seen = new ArrayList<>();
    private Consumer<NpcNetwork.Response> receiver;

    @BeforeEach
    void listen() throws Exception {
        host = StandInLauncher.start(null);
        // Each player may make 24 asset requests in 10 s; logging out forgets them.
        NpcTextureAssets.disconnect(host.player.getUUID());
        receiver = NpcNetwork.clientReceiver;
        // The saved receiver is restored in forget so later tests do not record into this list.
        NpcNetwork.clientReceiver = response -> { seen.add(response); receiver.accept(response); };
    }

    @AfterEach
    void forget() {
        NpcNetwork.clientReceiver = receiver;
        NpcAssetClient.clear();
    }

    /** Writes a file under the mod's texture folder and returns its asset id. */
    private static String asset(String name, byte[] bytes) throws Exception {
        Path file = NpcFiles.directory("assets/textures/upload").resolve(name);
        // Files.write replaces a file of the same name left by an earlier run.
        Files.write(file, bytes);
        return NpcTextureAssets.PREFIX + "upload/" + name;
    }

    private static byte[] png(int size) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        // Seeding by size makes each image repeatable, and random ARGB noise compresses badly, so
        // a 160 pixel image spans more than one chunk.
        Random random = new Random(size);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Ticks the host until the condition holds; the asset worker answers from its own thread. */
    private void tickUntil(BooleanSupplier done) throws Exception {
        // Sleeps 5 ms between ticks and fails after 5 s, listing what was seen.
        for (long end = System.currentTimeMillis() + 5_000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end, "no answer; seen " + seen);
            host.tick();
        }
    }

    private List<NpcNetwork.Response> answers(String action) {
        return seen.stream().filter(response -> response.action().equals(action)).toList();
    }

    @Test
    void aResolvedTextureArrivesInOrderedChunksAndIsRegistered() throws Exception {
        byte[] bytes = png(160);
        String id = asset("noise.png", bytes);
        // The first resolve returns the fallback at once and sends the request.
        assertSame(FALLBACK, NpcAssetClient.resolve(id, FALLBACK));
        tickUntil(() -> NpcAssetClient.resolve(id, FALLBACK) != FALLBACK);

        String encoded = java.util.Base64.getEncoder().encodeToString(bytes);
        NpcNetwork.Response begin = answers("a_begin").getFirst();
        // The length counts Base64 characters, not raw bytes; 3 bytes, for example, encode to 4
        // characters.
        assertEquals(encoded.length() + ":" + NpcTextureAssets.hash(bytes), begin.data());
        assertEquals(id, begin.info());
        List<NpcNetwork.Response> chunks = answers("a_chunk");
        assertTrue(chunks.size() > 1);
        StringBuilder joined = new StringBuilder();
        for (NpcNetwork.Response chunk : chunks) {
            // Each chunk's revision is its offset in the Base64 text: 0 for the first, then the
            // length joined so far.
            assertEquals(joined.length(), chunk.revision());
            joined.append(chunk.data());
        }
        assertEquals(encoded, joined.toString());
        assertEquals(id, answers("a_end").getFirst().info());
        Identifier texture = NpcAssetClient.resolve(id, FALLBACK);
        assertTrue(texture.getPath().startsWith("dynamic/dnpc_server_asset/"), texture.toString());
        // A ready texture asks the server nothing more.
        seen.clear();
        // A texture already registered is returned directly; the tick afterwards must bring no
        // response.
        assertEquals(texture, NpcAssetClient.resolve(id, FALLBACK));
        host.tick();
        assertEquals(List.of(), seen);
    }

    @Test
    void theCatalogPagesTheTextureIdsThatMatchTheQuery() throws Exception {
        asset("page_a.png", png(2));
        String second = asset("page_b.png", png(3));
        // Only the two .png files match, so the total is 2.
        asset("notes.txt", "not a texture".getBytes());
        assertTrue(NpcAssetClient.page("page_", 1, 20).loading());
        tickUntil(() -> !answers("a_page").isEmpty());
        // The second argument is an offset: with page_a first, skipping one match leaves only
        // page_b, while total still counts both.
        TextureAssetPage page = NpcAssetClient.page("page_", 1, 20);
        assertEquals(2, page.total());
        assertEquals(List.of(second), page.entries());
        assertFalse(page.loading());
    }

    @Test
    void badFilesAndIdsAreRefusedAndNotAskedForAgainAtOnce() throws Exception {
        String text = asset("text.png", "plain text, not a picture at all".getBytes());
        // huge and large start from the same 33-byte buffer; large is then grown past MAX_BYTES so
        // that its size alone refuses it.
        byte[] header = ByteBuffer.allocate(33).putLong(0x89504E470D0A1A0AL).putInt(13).putInt(0x49484452)
                .putInt(4096).putInt(2048).array();
        String huge = asset("huge.png", header);
        String large = asset("large.png", header);
        try (RandomAccessFile file = new RandomAccessFile(NpcFiles.resolve("assets/textures/upload/large.png").toFile(), "rw")) {
            file.setLength(NpcTextureAssets.MAX_BYTES + 1L);
        }
        // Every bad file and the missing one get the same "unavailable" answer, and afterwards
        // resolve returns the fallback without sending anything.
        for (String id : List.of(text, huge, large, NpcTextureAssets.PREFIX + "missing.png")) {
            NpcAssetClient.resolve(id, FALLBACK);
            tickUntil(() -> !answers("a_error").isEmpty());
            NpcNetwork.Response error = answers("a_error").getFirst();
            assertEquals("unavailable " + id, error.data() + " " + error.info());
            seen.clear();
            assertSame(FALLBACK, NpcAssetClient.resolve(id, FALLBACK));
            assertEquals(List.of(), seen);
        }
        String overlong = NpcTextureAssets.PREFIX + "a".repeat(256) + ".png";
        NpcAssetClient.resolve(overlong, FALLBACK);
        // The overlong id is refused during this run, without waiting on the worker.
        host.run("");
        assertEquals("asset_id", answers("a_error").getFirst().data());
    }

    @Test
    void aTransferOutOfOrderIsDroppedAndTheRequestsPerPlayerAreCapped() throws Exception {
        String id = asset("ordered.png", png(4));
        NpcAssetClient.resolve(id, FALLBACK);
        // Before the server answers, a chunk that skips ahead of the begun transfer arrives.
        String digest = "0".repeat(64);
        // A fake begin announces 64 characters, then a chunk claims offset 8 while offset 0 is
        // expected, so the transfer is dropped; even after the server's own answer and five more
        // ticks the id still resolves to FALLBACK.
        NpcNetwork.clientReceiver.accept(new NpcNetwork.Response("a_begin", -1, NpcNetwork.NONE, 0, "64:" + digest, id));
        NpcNetwork.clientReceiver.accept(new NpcNetwork.Response("a_chunk", -1, NpcNetwork.NONE, 8, "A".repeat(8), id));
        tickUntil(() -> !answers("a_end").isEmpty());
        for (int i = 0; i < 5; i++) host.tick();
        assertSame(FALLBACK, NpcAssetClient.resolve(id, FALLBACK));

        // 24 requests in 10 s; the 25th is refused at once, without using the worker.
        for (int offset = 1; offset < 24; offset++) NpcAssetClient.page("", offset, 20);
        seen.clear();
        NpcAssetClient.page("", 0, 20);
        host.run("");
        assertEquals("a_error rate catalog", seen.getFirst().action() + " " + seen.getFirst().data() + " " + seen.getFirst().info());
    }
}
