/*
 * Drives Attempts directly, with no canvas, checking the level thresholds taken from
 * DCGrid.levelValues, the reminder count and that a save then load keeps a pending reminder. The
 * first test sets the static DCGrid.gameMode to 1 and puts the earlier value back at its end.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

// The team record's rules: levels earned alone, the join-a-team reminders, and what record "data"
// keeps of it.
public class TeamTest
{
	@Test
	public void pointsEarnedAloneRaiseTheLevel() throws Exception
	{
		int mode = DCGrid.gameMode;
		DCGrid.gameMode = 1;
		Attempts team = new Attempts(3);
		int first = DCGrid.levelValues[1];
		team.addPoints(first - 10);
		assertFalse(team.isWon());
		// Level 1 is won at levelValues[1]; after first - 10 points, getRequired reports the
		// missing 10.
		assertEquals(10, team.getRequired());
		team.addPoints(10);
		assertTrue(team.isWon());
		assertFalse(team.isLastLevel());

		team.setLevel(2);
		// At level 2 progress starts from the level-1 threshold and the target becomes
		// levelValues[2].
		assertEquals(first, team.getProgressBase());
		assertEquals(DCGrid.levelValues[2], team.getRequired());
		team.setLevel(DCGrid.levelValues.length - 1);
		assertTrue(team.isLastLevel());
		// A level past the table's end is never won, even after a million points.
		team.setLevel(DCGrid.levelValues.length);
		team.addPoints(1000000);
		assertFalse(team.isWon());

		// record "data" keeps the reminders (the level, score and members: AvatarTest)
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		team.save(new DataOutputStream(bytes));
		Attempts back = new Attempts("Cafe");
		back.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertTrue(back.consume(false));
		DCGrid.gameMode = mode;
	}

	@Test
	public void remindersRunOutAndCanBeSwitchedOff()
	{
		Attempts team = new Attempts(2);
		assertFalse(team.isInTeam());
		// Attempts(2) gives two true results from consume, then false.
		assertTrue(team.consume(true));
		assertTrue(team.consume(true));
		assertFalse(team.consume(false));
		team = new Attempts(2);
		team.setEnabled(false);
		assertFalse(team.isPending(false));
		assertTrue(new Attempts("Cafe").isInTeam());
	}
}
