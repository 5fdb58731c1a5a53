/*
 * Drives a started game from the main menu through New game, Campaign and AI level to the first
 * stage's briefing, then reads the level1 resource byte by byte and checks the loaded map size,
 * every cell type, the piece counts per side and each piece's type, tile, id and side against it.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class LevelTest {
    @Test
    public void firstStageLoadsTheMapAndPiecesItsFileDescribes() throws Exception {
        GameCanvas game = Phone.start();
        assertTrue(Phone.await(1, 30000));
        Phone.choose(27); // New game
        assertTrue(Phone.await(24, 5000));
        Phone.choose(43); // Campaign
        assertTrue(Phone.await(36, 5000));
        Phone.choose(48); // AI level
        assertTrue(Phone.await(103, 5000)); // prologue
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(33, 30000)); // briefing, once the stage has loaded

        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/level1"));
        int cols = in.readByte(), rows = in.readByte();
        assertEquals(cols, game.mapCols);
        assertEquals(rows, game.mapRows);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int code = in.readByte();
                // A negative byte expects a cell type shifted down by assetStart, any other byte
                // one shifted up; with assetStart 10, -3 expects -13 and 4 expects 14.
                assertEquals(code < 0 ? code - GameCanvas.assetStart : code + GameCanvas.assetStart, game.cellTypes[x][y]);
            }
        }
        int count = in.readByte(), own = in.readByte(), enemy = in.readByte();
        // The fourth header byte is read unchecked so that the piece records that follow start at
        // the right offset.
        in.readByte();
        assertEquals(count, game.pieceCount);
        assertEquals(own, game.sides[0].unitCount);
        assertEquals(enemy, game.sides[1].unitCount);
        assertSame(game.aiSide, game.sides[1]);
        // The file's records, and the pieces array, list side 0's units first and then the
        // computer's, so index i below own belongs to side 0.
        for (int i = 0; i < own + enemy; i++) {
            Piece p = game.pieces[i];
            assertEquals(in.readByte(), p.typeId);
            assertEquals(in.readByte(), p.tileX);
            assertEquals(in.readByte(), p.tileY);
            in.readByte(); // facing
            assertEquals(in.readByte(), p.pieceId);
            assertEquals(i < own ? 0 : 1, p.side);
            if (i >= own) {
                in.skipBytes(10); // the computer's state bytes for this piece
            }
        }
    }
}
