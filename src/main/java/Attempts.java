import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

// The team ("cafe") the avatar plays for: its name (null while the player is in no team), passcode,
// score, level and the other members' avatars as the server sends them. A player in no team keeps
// the same record alone: the points earned raise its level on the phone. Levels run from 1 to
// DCGrid.levelValues.length; leaving level n takes entry n of DCGrid.onlineLevelPoints in an online team and
// of DCGrid.levelValues otherwise. The turns are the reminders to join a team that are still to
// come (the server's "nt" for a team).
public final class Attempts
{
	public String title;
	public String passcode;
	public String levelsLabel;
	private int score;
	private int level;
	private int turns;
	private boolean enabled = true;
	private boolean saved;
	private Sprite[] sprites;
	private Vector members = new Vector();

	public Attempts(String name)
	{
		title = name;
		// Goes through setLevel so that levelsLabel is set from the start.
		setLevel(1);
	}

	public Attempts(int turns)
	{
		this(null);
		this.turns = turns;
	}

	public String getName()
	{
		return title;
	}

	public String getLabel()
	{
		return getName();
	}

	// True once the player belongs to a team; the server then keeps the team's level.
	public boolean isInTeam()
	{
		return title != null;
	}

	public int getScore()
	{
		return score;
	}

	public int getProgress()
	{
		return getScore();
	}

	public void setScore(int score)
	{
		this.score = score;
	}

	// Credits the team with the points of a finished puzzle.
	public void addPoints(int points)
	{
		score += points;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
		levelsLabel = level + "/" + DCGrid.levelValues.length;
	}

	public void setTurns(int turns)
	{
		this.turns = turns;
	}

	// Points needed to leave each level.
	private int[] steps()
	{
		// Game mode 1 always uses DCGrid.levelValues, even inside a team.
		return DCGrid.gameMode != 1 && isInTeam() ? DCGrid.onlineLevelPoints : DCGrid.levelValues;
	}

	// The score at which the current level began.
	public int getProgressBase()
	{
		int[] steps = steps();
		int base = 0;
		// Entry 0 is never counted. With steps {0, 100, 200, 300} and level 3, the base is 100 +
		// 200 = 300 and getLeft is 300 + 300 = 600.
		for (int i = 1; i < level && i < steps.length; i++)
		{
			base += steps[i];
		}
		return base;
	}

	// The score that ends the current level (the last level keeps the size of the one before).
	public int getLeft()
	{
		int[] steps = steps();
		return getProgressBase() + steps[level < steps.length ? level : steps.length - 1];
	}

	public int getRequired()
	{
		// Zero once the score reaches the end of the level; never negative.
		return Math.max(0, getLeft() - score);
	}

	public boolean isWon()
	{
		// A level at or past the end of the table can never be won.
		return level < steps().length && score >= getLeft();
	}

	// Winning this level takes the team to the top one.
	public boolean isLastLevel()
	{
		return level >= steps().length - 1;
	}

	// True while a turn is left; take uses it.
	public boolean consume(boolean take)
	{
		// A disabled record, or one with no turns left, answers false and leaves the count as it
		// is.
		if (!enabled || turns <= 0)
		{
			return false;
		}
		if (take)
		{
			turns--;
		}
		return true;
	}

	public boolean isPending(boolean take)
	{
		return consume(take);
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setSaved(boolean saved)
	{
		this.saved = saved;
	}

	// Empties the member table; the server's list is added again after it.
	public void reset()
	{
		members.removeAllElements();
	}

	// Adds member number (from 1) with the avatar and inventory the server sent.
	public void addEntry(int number, String name, Hashtable props, Vector inventory)
	{
		StageChain member = new StageChain(name, 0, false);
		member.importState(props, inventory, false);
		add(member);
	}

	private void add(StageChain member)
	{
		// The team and sprites are set before the member is listed, for members from the server
		// and from a record alike.
		member.setTeam(this);
		member.setSprites(sprites);
		members.addElement(member);
	}

	public int getCount()
	{
		return members.size();
	}

	public StageChain getEntry(int index)
	{
		return (StageChain) members.elementAt(index);
	}

	public void loadSprites(Sprite[] sprites)
	{
		// Kept so that members added later get the same sprites.
		this.sprites = sprites;
		for (int i = 0; i < members.size(); i++)
		{
			getEntry(i).setSprites(sprites);
		}
	}

	// The trophy tables: 0 is the player's own, 1 to getCount() the other members' (numbered from
	// 1 as applyServerData adds them); only avatars count trophies.
	public int getTeamAvatarCount()
	{
		return getCount() + 1;
	}

	public StageChain getTeamAvatar(int index)
	{
		return index == 0 ? DCGrid.player : getEntry(index - 1);
	}

	public String getTeamAvatarName(int index)
	{
		return getTeamAvatar(index).getName();
	}

	// The name is stored by DCGrid, before the rest of record "data".
	public void save(DataOutputStream out) throws IOException
	{
		// load reads the fields back in this order, so both must change together.
		out.writeInt(score);
		out.writeInt(level);
		out.writeInt(turns);
		out.writeBoolean(enabled);
		out.writeBoolean(saved);
		out.writeInt(members.size());
		for (int i = 0; i < members.size(); i++)
		{
			getEntry(i).save(out);
		}
	}

	public void load(DataInputStream in) throws IOException
	{
		score = in.readInt();
		// Goes through setLevel so that levelsLabel follows the loaded level.
		setLevel(in.readInt());
		turns = in.readInt();
		enabled = in.readBoolean();
		saved = in.readBoolean();
		// Members read from the record replace those in memory.
		members.removeAllElements();
		for (int n = in.readInt(); n > 0; n--)
		{
			StageChain member = new StageChain();
			member.load(in);
			add(member);
		}
	}
}
