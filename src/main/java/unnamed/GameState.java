/*
 * Holds the game's loaded content tables together with the live state of the player, the other
 * characters, the clock, stats, equipped effects, goals and menus, and updates that state as play
 * goes on. The constructor reads every table from AnimationUtil's stream in loadData. resetGame
 * then sizes and fills the mutable arrays from those tables, so loadData has to run first. tick
 * advances the clock and, outside busy periods, drifts stats, expires and auto-equips effects,
 * moves characters between scene states, decays affinities and rotates goals. The action, menu and
 * route methods read and change the same arrays. readState and writeState persist them in one
 * fixed order that both must keep.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Index 0 of the per-character arrays is the player. currentLines[0], currentStops[0],
 * characterStats[0] and characterSchedules[0] describe the player, and the per-character loops
 * start at 1. For the same reason, characterTimers, characterAffinities, characterHistories and
 * characterScheduleProgress get no inner array at index 0.
 */
public final class GameState
{
	/**
	 * Cleared by resetGame and saved with the state; triggerEvent withholds the all-goals gold
	 * bonus while it is set.
	 */
	public boolean gameOver;
	private short[] skillIds;
	/**
	 * Two item indexes per skill; advanceSkillProgress removes one of each when its counter fills.
	 */
	private int[][] skillTargets;
	/**
	 * Per skill and target, the number of advanceSkillProgress calls before one target item is
	 * used; the count rises by 1 at level 3 and by 2 at level 4.
	 */
	private int[][] skillThresholds;
	/**
	 * XP gained by one gainSkillXp call at each level 0 to 4, halved when MatchController.gameMode
	 * is 0.
	 */
	private int[][] skillBonuses;
	/**
	 * Six entries per skill, one for each level 0 to 5 that getSkillLevel can return.
	 */
	private short[][] skillRewards;
	private short[] lineIds;
	private short[] routeEntityTypes;
	/**
	 * Character index tied to each line. Stops past the first are blocked while this character's
	 * scene state has flag 2, and messages with flag 0x4000 are offered only to this character.
	 */
	private byte[] routeCharacters;
	private short[] routeStartTimes;
	private short[] routeEndTimes;
	/**
	 * useMedicine indexes these four pairs by the player's current line. With index 0, a percent
	 * roll below 25 gives medicine 5, a roll from 25 to 34 gives tonic 6, and higher rolls give
	 * nothing.
	 */
	private short[] medicineIds=	{5, 12};
	private byte[] medicineLimits=	{25, 24};
	private short[] tonicIds=		{6, 13};
	private byte[] tonicLimits=		{10, 11};
	/**
	 * One entry per stop of each line; the length also marks the last stop, which promotion and
	 * goal checks compare against.
	 */
	public short[][] routeStops;
	/**
	 * Gold earned per performAction at each stop.
	 */
	private short[][] stopPay;
	/**
	 * Weekday bits from weekdayMasks, plus other bits such as 0x20, which useMedicine reads.
	 */
	private short[][] stopDayMasks;
	/**
	 * Start and end minutes of the day, converted from HHMM values when loaded.
	 */
	private short[][] stopStartMinutes;
	private short[][] stopEndMinutes;
	/**
	 * Six bytes per stop, holding three (query type, minimum) pairs for getQueryValue; a type of
	 * -1 turns that pair off.
	 */
	private byte[][][] stopConditions;
	public short[] buildingIds;
	public short[] buildingIconIds;
	/**
	 * Per city, a mask tested against eventFlags to pick that city's events; cityIndex -1 uses 0,
	 * which matches none.
	 */
	private short[] categoryFlags;
	private short[] eventIds;
	/**
	 * Per event; bits shared with the city category put an event in that city, and bit 2 keeps an
	 * event out of the completion check and the random goal pick.
	 */
	private short[] eventFlags;
	private int itemTypeCount;
	private short[] itemIds;
	/**
	 * Per stat index: resetGame copies itemInitialValues into statValues and itemRates into
	 * statRates, and getUnmetItemMask compares statValues with itemThresholds and ORs in
	 * itemMasks.
	 */
	private int[] itemInitialValues;
	private int[] itemRates;
	private short[] itemMasks;
	private int[] itemThresholds;
	private short[] itemCosts;
	private short[] itemSellPrices;
	private int npcCount;
	public short[] npcIds;
	/**
	 * Seconds an equipped effect runs; tick compares it with the slot timer after multiplying by
	 * 1000.
	 */
	private int[] npcDurations;
	/**
	 * Effect that replaces this one when its time runs out, or -1. isNpcReady also refuses an
	 * effect while its group effect is equipped.
	 */
	private byte[] npcGroups;
	/**
	 * Bit 2 keeps an equipped effect from being dropped when its requirements fail, and bit 8
	 * keeps tick from equipping it automatically.
	 */
	public byte[] npcTypes;
	/**
	 * Requirement rows as (stat index, signed threshold); isNpcReady accepts the effect when any
	 * single row is met.
	 */
	private byte[][] npcRequirementIds;
	private int[][] npcRequirementValues;
	/**
	 * Stat index and whole-unit amount that updateFace adds into displayStats while the effect is
	 * equipped.
	 */
	private byte[][] npcEffectIds;
	private byte[][] npcEffectValues;
	/**
	 * Stat index and amount that setEquipped subtracts from npcStatTotals while the effect is
	 * equipped and adds back when it is removed.
	 */
	private byte[][] npcStatIds;
	private int[][] npcStatValues;
	public short[] commandIds;
	/**
	 * Schedule code cleared from the player's schedule before this command's code is added; -1
	 * means none.
	 */
	private short[] commandKeys;
	/**
	 * Length of each character's timer array.
	 */
	private int interactionSlots;
	private short[] sceneIds;
	/**
	 * Bits read across the class: 0x1 and 0x10 drive alerts and counts, 0x2 blocks route stops,
	 * 0x8 can fire event 4, and 0x20 feeds isSpecialEventActive.
	 */
	private byte[] sceneFlags;
	private short[] sceneSounds;
	private short[] sceneFrames;
	/**
	 * Per scene state, transition rows: when timer conditionTargets[k] reaches conditionValues[k]
	 * whole units in that value's sign direction, the character moves to conditionNextStates[k].
	 */
	private byte[][] conditionNextStates;
	private byte[][] conditionTargets;
	private short[][] conditionValues;
	private int characterCount;
	private short[] characterIds;
	private byte[] characterTypes;
	public byte[][] characterStats;
	private short[] characterSides;
	private byte[] characterAttributes;
	private byte[] characterSpeeds;
	/**
	 * Current line per character, -1 when off any line, and the stop within it.
	 */
	public byte[] currentLines;
	private byte[] currentStops;
	/**
	 * Schedule codes per character, with -1 marking a free slot; the player's list always has five
	 * slots after resetGame.
	 */
	private byte[][] characterSchedules;
	private int scheduleCount;
	private byte[][] scheduleEntries;
	/**
	 * Text id per affinity index; every affinity array has this length.
	 */
	private short[] barIds;
	private int messageCount;
	public short[] messageIds;
	private short[] messageGroups;
	public int[] messageFlags;
	public short[] messageSpeakers;
	/**
	 * Per message, parallel rows of variants; findMatchingMessage returns the row to use, and
	 * selectAction reads that row's timer, affinity, action and option values.
	 */
	private byte[][] messageConditionTypes;
	private byte[][] messageConditionValues;
	/**
	 * Stored as the complement when the loaded mask has bit 0 set, so that bit inverts which
	 * character states match.
	 */
	private int[][] messageConditionMasks;
	private short[][] messageActions;
	private byte[][] messageTimer0Deltas;
	private byte[][] messageTimer1Deltas;
	private byte[][] messageAffinityIndexes;
	private byte[][] messageAffinityDeltas;
	private short[][] messageOptionIds;
	/**
	 * Messages flagged with 0x2000000 share the data of message 25.
	 */
	public byte[][] messageData;
	/**
	 * Scratch list that saveData.copyLinks fills for the entity being examined; the returned count
	 * says how many entries are valid.
	 */
	private short[] linkedMessages = new short[20];
	/**
	 * Bit for each day-of-week index 0 to 6, matched against stopDayMasks.
	 */
	public static final int[] weekdayMasks =
	{
		0x0040, 0x0080, 0x0100, 0x0200, 0x0400, 0x0800, 0x1000
	};
	/**
	 * Icon per target weekday, used in boardLine unless the next operating day is tomorrow.
	 */
	public static final int[] weekdayIconIds =
	{
		212, 217, 218, 215, 211, 213, 214
	};
	/**
	 * Real-time milliseconds not yet turned into game minutes.
	 */
	private int millisAccumulator;
	/**
	 * Game minutes since start. resetGame sets it to 840, minute 840 of day 0, and getDayIndex
	 * subtracts that so the first day counts as 0.
	 */
	private int totalMinutes;
	private int gold;
	public int totalSpent;
	private int moodLevel;
	private int healthLevel;
	private int reputation=0;
	private int experience=0;
	private boolean busy;
	/**
	 * Count per item, sized from saveData.spriteX. addItemCount caps each count at
	 * saveData.spriteFlagsA for that item.
	 */
	private byte[] itemCounts;
	/**
	 * Fixed point, with 65536 per level; gainSkillXp stops adding at level 5.
	 */
	private int[] skillXp;
	/**
	 * Two counters per skill, matching skillTargets, reallocated by every resetGame.
	 */
	private int[][] skillProgress;
	public static final int[] timeSlotMasks = new int[]
	{
		0x0010, 0x0020, 0x0001, 0x0002, 0x0004, 0x0008
	};
	public static final int[] moodIds = new int[]
	{
		475, 481, 476, 477, 478, 479 
	};
	/**
	 * Weekday on which the player last joined a different line, or -1. getRouteStatus and
	 * nextOperatingTime skip that weekday for the player.
	 */
	private byte lastDayIndex;
	/**
	 * Actions and failures at the current stop, both cleared when the player boards. recordFailure
	 * leaves the line at 3 failures, and performAction removes one failure on actions 2, 5, 8 and
	 * so on.
	 */
	private short actionCount;
	private short failureCount;
	/**
	 * Last stop boarded on each line, read by getTransferCount.
	 */
	private byte[] boardedStops;
	/**
	 * Set by getTransferCount; lets canPerformAction ignore a third condition of type 7 until a
	 * check passes.
	 */
	private boolean transferFlag;
	/**
	 * -1 for no city; 0 and 1 choose city masks, goal candidates, skills and starter items.
	 */
	public int cityIndex;
	public int storeCount;
	/**
	 * Goal offered but not yet taken, or -1. queueTimer counts milliseconds toward that goal's
	 * expiry or toward the next offer, and queueSlots holds four taken goals, with -1 marking an
	 * empty slot.
	 */
	private byte queuedGoal;
	private int queueTimer;
	private byte[] queueSlots;
	/**
	 * One bit per event of the current city, numbered in the order those events appear in
	 * eventFlags rather than by event index.
	 */
	private int unlockedFlags;
	private boolean allGoalsMet;
	public boolean bossDefeated;
	/**
	 * Ten minute stamps used by isVisitLimitReached as a rolling one-day limit.
	 */
	private int[] visitTimes;
	private int[] lastVisitTimes;
	/**
	 * Bits indexed by saveData.indexOfFlagged, set by markEquipped and tested by isEquipped.
	 */
	private int ownedFlags;
	/**
	 * Milliseconds toward the next 500 ms stat update.
	 */
	private int tickCounter;
	/**
	 * Fixed point with 65536 per unit, held between 0 and 100 units by addItemStat.
	 */
	private int[] statValues;
	private int[] statRates;
	/**
	 * Per-stat factor on statRates, 65536 meaning 1.0; equipped effects subtract from it.
	 */
	private int[] npcStatTotals;
	/**
	 * One-off stat changes added at the next 500 ms update and then cleared.
	 */
	private int[] statDecay;
	/**
	 * Six effect slots holding effect indexes, -1 when empty; equippedTimers counts each slot's
	 * milliseconds.
	 */
	public short[] equippedIds;
	private int[] equippedTimers;
	/**
	 * Four per-stat sums of equipped effect values that updateFace rebuilds to choose currentFace.
	 */
	private int[] displayStats;
	/**
	 * 374 is the face updateFace picks when no sum passes 10 units either way.
	 */
	public int currentFace = 374;
	private int faceStrength;
	/**
	 * Scene state index per character; 0 means inactive, and tryActivateCharacter starts only from
	 * 0.
	 */
	public byte[] characterStates;
	/**
	 * Bit 1 and bit 2 are used; bit 2 makes getCharacterSide report side 0.
	 */
	private short[] characterFlags;
	/**
	 * Fixed-point timers per interaction slot. adjustCharacterTimers keeps timer 0 within -30..30
	 * units and timer 1 within -5..30 units.
	 */
	private int[][] characterTimers;
	/**
	 * Fixed-point affinity per barIds entry, kept between 0 and 200 units.
	 */
	private int[][] characterAffinities;
	/**
	 * Last ten message ids used on the character, newest at index 0 and -1 when empty.
	 */
	private short[][] characterHistories;
	/**
	 * Progress per schedule slot; a slot counts as completed at 3.
	 */
	private byte[][] characterScheduleProgress;
	/**
	 * Milliseconds toward the roughly three-second affinity decay; it returns to 0 after passing
	 * 3000.
	 */
	private int idleTicks;
	/**
	 * Character shown as focused, or -1; focusTicks clears it after 1000 ms.
	 */
	private int focusCharacter;
	private int focusTicks;
	/**
	 * While nonzero, tick skips stat drift, effects, character updates and goals, and counts it
	 * down; most big actions set it to 2500.
	 */
	public int busyTicks;
	/**
	 * Up to 100 remembered values keyed by city << 8 | code, with -1 marking a free key.
	 */
	private short[] recentKeys;
	private int[] recentValues;
	private int[] recentTimes;

	/**
	 * resetGame sizes its arrays from the tables loadData reads, so this order cannot be swapped.
	 */
	public GameState()
	{
		loadData();
		resetGame();
	}

	/**
	 * Picks a character from index 1 up that has a nonzero side and a state from 5 to 10, with
	 * weights 1, 3, 5, 7, 9 and 11 by state. For example, one character in state 5 and one in
	 * state 10 give 12 entries, 1 and 11 of them respectively. It returns -1 when
	 * MatchController.findEmptySlot reports -1 or when no character qualifies.
	 */
	public final int pickRandomActiveCharacter()
	{
		if (MatchController.findEmptySlot() == -1)
		{
			return -1;
		}
		int[] codes=
		{
			5, 6, 7, 8, 9, 10
		};
		int[] weights=
		{
			1, 3, 5, 7, 9, 11
		};
		int total=0;
		int codeCount=codes.length;
		for (int i=1; i < characterCount; i++)
		{
			if (getCharacterSide(i) != 0)
			{
				for (int k=0; k < codeCount; k++)
				{
					if (characterStates[i] == codes[k])
					{
						total += weights[k];
						// Setting k to the end stops the inner loop after the first matching state
						// code.
						k = codeCount;
					}
				}
			}
		}
		if (total == 0)
		{
			return -1;
		}
		// The second pass repeats the first pass's filter, so it writes exactly total entries into
		// the candidate list.
		int[] candidates=new int[total];
		int slot=0;
		for (int i=1; i < characterCount; i++)
		{
			if (getCharacterSide(i) != 0)
			{
				for (int k=0; k < codeCount; k++)
				{
					if (characterStates[i] == codes[k])
					{
						for (int n=0; n < weights[k]; n++)
						{
							if (slot < total)
							{
								candidates[slot] = i;
							}
							slot++;
						}
						k = codeCount;
					}
				}
			}
		}
		return candidates[GameLogic.randomRange(0, candidates.length - 1)];
	}

	/**
	 * Reads every table in one fixed sequence: each section is a count followed by that many
	 * records, with no markers in between. Adding, removing or reordering a read shifts everything
	 * after it. Ids are mapped through AnimationUtil.idTable, while raw numbers such as pay,
	 * masks, times and thresholds are stored as read.
	 */
	private void loadData()
	{
		AnimationUtil.isImageAvailable(44);
		byte skillCount=AnimationUtil.readByte();
		skillIds = new short[skillCount];
		skillTargets = new int[skillCount][2];
		skillThresholds = new int[skillCount][2];
		skillBonuses = new int[skillCount][5];
		skillRewards = new short[skillCount][6];
		// Each skill record holds an id, two (target item, threshold) pairs, five XP bonuses and
		// six rewards.
		for (int i=0; i < skillCount; i++)
		{
			skillIds[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			for (int k=0; k < 2; k++)
			{
				skillTargets[i][k] = AnimationUtil.idTable[AnimationUtil.readShort()];
				skillThresholds[i][k] = AnimationUtil.readByte();
			}
			for (int k=0; k < 5; k++)
			{
				skillBonuses[i][k] = AnimationUtil.readInt();
			}
			for (int k=0; k < 6; k++)
			{
				skillRewards[i][k] = AnimationUtil.idTable[AnimationUtil.readShort()];
			}
		}
		byte routeCount=AnimationUtil.readByte();
		lineIds = new short[routeCount];
		routeEntityTypes = new short[routeCount];
		routeCharacters = new byte[routeCount];
		routeStartTimes = new short[routeCount];
		routeEndTimes = new short[routeCount];
		routeStops = new short[routeCount][];
		stopPay = new short[routeCount][];
		stopDayMasks = new short[routeCount][];
		stopStartMinutes = new short[routeCount][];
		stopEndMinutes = new short[routeCount][];
		stopConditions = new byte[routeCount][][];
		// Each line record holds a line id, entity type, character, start and end times, and then
		// its stops with pay, days, times and three condition pairs.
		for (int i=0; i < routeCount; i++)
		{
			lineIds[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			routeEntityTypes[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			routeCharacters[i] = AnimationUtil.readByte();
			routeStartTimes[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			routeEndTimes[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			byte stopCount=AnimationUtil.readByte();
			routeStops[i] = new short[stopCount];
			stopPay[i] = new short[stopCount];
			stopDayMasks[i] = new short[stopCount];
			stopStartMinutes[i] = new short[stopCount];
			stopEndMinutes[i] = new short[stopCount];
			stopConditions[i] = new byte[stopCount][6];
			for (int k=0; k < stopCount; k++)
			{
				routeStops[i][k] = AnimationUtil.idTable[AnimationUtil.readShort()];
				stopPay[i][k] = AnimationUtil.readShort();
				stopDayMasks[i][k] = AnimationUtil.readShort();
				// Times are stored as HHMM and converted to minutes of the day
				short startTime=AnimationUtil.readShort();
				short endTime=AnimationUtil.readShort();
				// For example, 1730 becomes 30 + 17 * 60 = 1050 minutes.
				int startMinutes=startTime % 100 + startTime / 100 * 60;
				int endMinutes=endTime % 100 + endTime / 100 * 60;
				stopStartMinutes[i][k] = (short) startMinutes;
				stopEndMinutes[i][k] = (short) endMinutes;
				// Condition types pass through idTable, while their minimums are read raw.
				stopConditions[i][k][0] = (byte) AnimationUtil.idTable[AnimationUtil.readShort()];
				stopConditions[i][k][1] = AnimationUtil.readByte();
				stopConditions[i][k][2] = (byte) AnimationUtil.idTable[AnimationUtil.readShort()];
				stopConditions[i][k][3] = AnimationUtil.readByte();
				stopConditions[i][k][4] = (byte) AnimationUtil.idTable[AnimationUtil.readShort()];
				stopConditions[i][k][5] = AnimationUtil.readByte();
			}
		}
		routeStops = AnimationUtil.compact(routeStops);
		stopPay = AnimationUtil.compact(stopPay);
		stopDayMasks = AnimationUtil.compact(stopDayMasks);
		stopStartMinutes = AnimationUtil.compact(stopStartMinutes);
		stopEndMinutes = AnimationUtil.compact(stopEndMinutes);
		stopConditions = AnimationUtil.compact(stopConditions);
		// One building id, icon id and category mask per city, with cityIndex indexing these
		// arrays.
		storeCount = AnimationUtil.readByte();
		buildingIds = new short[storeCount];
		buildingIconIds = new short[storeCount];
		categoryFlags = new short[storeCount];
		for (int i=0; i < storeCount; i++)
		{
			buildingIds[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			buildingIconIds[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			categoryFlags[i] = AnimationUtil.readShort();
		}
		byte eventCount=AnimationUtil.readByte();
		eventIds = new short[eventCount];
		eventFlags = new short[eventCount];
		for (int i=0; i < eventCount; i++)
		{
			eventIds[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			eventFlags[i] = AnimationUtil.readShort();
		}
		// Per stat: initial value, rate, mask, threshold, cost and sell price.
		itemTypeCount = AnimationUtil.readByte();
		itemIds = new short[itemTypeCount];
		itemInitialValues = new int[itemTypeCount];
		itemRates = new int[itemTypeCount];
		itemMasks = new short[itemTypeCount];
		itemThresholds = new int[itemTypeCount];
		itemCosts = new short[itemTypeCount];
		itemSellPrices = new short[itemTypeCount];
		for (int i=0; i < itemTypeCount; i++)
		{
			itemIds[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			itemInitialValues[i] = AnimationUtil.readInt();
			itemRates[i] = AnimationUtil.readInt();
			itemMasks[i] = AnimationUtil.readShort();
			itemThresholds[i] = AnimationUtil.readInt();
			itemCosts[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			itemSellPrices[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
		}
		// Per effect: id, duration, group, type bits, then three variable lists of requirements,
		// display effects and stat changes.
		npcCount = AnimationUtil.readByte();
		npcIds = new short[npcCount];
		npcDurations = new int[npcCount];
		npcGroups = new byte[npcCount];
		npcTypes = new byte[npcCount];
		npcRequirementIds = new byte[npcCount][];
		npcRequirementValues = new int[npcCount][];
		npcEffectIds = new byte[npcCount][];
		npcEffectValues = new byte[npcCount][];
		npcStatIds = new byte[npcCount][];
		npcStatValues = new int[npcCount][];
		for (int i=0; i < npcCount; i++)
		{
			npcIds[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			npcDurations[i] = AnimationUtil.readInt();
			npcGroups[i] = AnimationUtil.readByte();
			npcTypes[i] = AnimationUtil.readByte();
			byte requirementCount=AnimationUtil.readByte();
			npcRequirementIds[i] = new byte[requirementCount];
			npcRequirementValues[i] = new int[requirementCount];
			for (int k=0; k < requirementCount; k++)
			{
				npcRequirementIds[i][k] = AnimationUtil.readByte();
				npcRequirementValues[i][k] = AnimationUtil.readInt();
			}
			byte effectCount=AnimationUtil.readByte();
			npcEffectIds[i] = new byte[effectCount];
			npcEffectValues[i] = new byte[effectCount];
			for (int k=0; k < effectCount; k++)
			{
				npcEffectIds[i][k] = (byte) AnimationUtil.idTable[AnimationUtil.readShort()];
				npcEffectValues[i][k] = AnimationUtil.readByte();
			}
			byte statCount=AnimationUtil.readByte();
			npcStatIds[i] = new byte[statCount];
			npcStatValues[i] = new int[statCount];
			for (int k=0; k < statCount; k++)
			{
				npcStatIds[i][k] = AnimationUtil.readByte();
				npcStatValues[i][k] = AnimationUtil.readInt();
			}
		}
		npcRequirementIds = AnimationUtil.compact(npcRequirementIds);
		npcRequirementValues = AnimationUtil.compact(npcRequirementValues);
		npcEffectIds = AnimationUtil.compact(npcEffectIds);
		npcEffectValues = AnimationUtil.compact(npcEffectValues);
		npcStatIds = AnimationUtil.compact(npcStatIds);
		npcStatValues = AnimationUtil.compact(npcStatValues);
		byte commandCount=AnimationUtil.readByte();
		commandIds = new short[commandCount];
		commandKeys = new short[commandCount];
		for (int i=0; i < commandCount; i++)
		{
			commandIds[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			commandKeys[i] = AnimationUtil.readByte();
		}
		interactionSlots = AnimationUtil.readByte();
		// The condition count of each scene is read unsigned, unlike the other counts.
		byte sceneCount=AnimationUtil.readByte();
		sceneIds = new short[sceneCount];
		sceneFlags = new byte[sceneCount];
		sceneSounds = new short[sceneCount];
		sceneFrames = new short[sceneCount];
		conditionNextStates = new byte[sceneCount][];
		conditionTargets = new byte[sceneCount][];
		conditionValues = new short[sceneCount][];
		for (int i=0; i < sceneCount; i++)
		{
			sceneIds[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			sceneFlags[i] = AnimationUtil.readByte();
			sceneSounds[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			sceneFrames[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			int conditionCount=AnimationUtil.readUnsignedByte();
			conditionNextStates[i] = new byte[conditionCount];
			conditionTargets[i] = new byte[conditionCount];
			conditionValues[i] = new short[conditionCount];
			for (int k=0; k < conditionCount; k++)
			{
				conditionNextStates[i][k] = AnimationUtil.readByte();
				conditionTargets[i][k] = AnimationUtil.readByte();
				conditionValues[i][k] = AnimationUtil.readShort();
			}
		}
		conditionNextStates = AnimationUtil.compact(conditionNextStates);
		conditionTargets = AnimationUtil.compact(conditionTargets);
		conditionValues = AnimationUtil.compact(conditionValues);
		characterCount = AnimationUtil.readByte();
		characterIds = new short[characterCount];
		characterTypes = new byte[characterCount];
		characterStats = new byte[characterCount][10];
		characterSides = new short[characterCount];
		characterAttributes = new byte[characterCount];
		characterSpeeds = new byte[characterCount];
		currentLines = new byte[characterCount];
		currentStops = new byte[characterCount];
		characterSchedules = new byte[characterCount][];
		for (int i=0; i < characterCount; i++)
		{
			characterIds[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			characterTypes[i] = AnimationUtil.readByte();
			// Type 3 is folded into type 1, so code reading characterTypes sees 1 for both.
			if (characterTypes[i] == 3)
			{
				characterTypes[i] = 1;
			}
			for (int k=0; k < 10; k++)
			{
				characterStats[i][k] = AnimationUtil.readByte();
			}
			characterSides[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			characterAttributes[i] = AnimationUtil.readByte();
			characterSpeeds[i] = AnimationUtil.readByte();
			currentLines[i] = AnimationUtil.readByte();
			currentStops[i] = AnimationUtil.readByte();
			// Each character's schedule codes, whose length sets the size of that character's
			// progress array in resetGame.
			byte scheduleLength=AnimationUtil.readByte();
			characterSchedules[i] = new byte[scheduleLength];
			for (int k=0; k < scheduleLength; k++)
			{
				characterSchedules[i][k] = AnimationUtil.readByte();
			}
		}
		scheduleCount = AnimationUtil.readByte();
		scheduleEntries = new byte[scheduleCount][12];
		for (int i=0; i < scheduleCount; i++)
		{
			for (int k=0; k < 12; k++)
			{
				scheduleEntries[i][k] = AnimationUtil.readByte();
			}
		}
		byte barCount=AnimationUtil.readByte();
		barIds = new short[barCount];
		for (int i=0; i < barCount; i++)
		{
			barIds[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
		}
		// The message count is read as a short, so it can exceed the byte-sized counts of the
		// other sections.
		messageCount = AnimationUtil.readShort();
		messageIds = new short[messageCount];
		messageGroups = new short[messageCount];
		messageFlags = new int[messageCount];
		messageSpeakers = new short[messageCount];
		messageData = new byte[messageCount][];
		messageConditionTypes = new byte[messageCount][];
		messageConditionValues = new byte[messageCount][];
		messageConditionMasks = new int[messageCount][];
		messageActions = new short[messageCount][];
		messageTimer0Deltas = new byte[messageCount][];
		messageTimer1Deltas = new byte[messageCount][];
		messageAffinityIndexes = new byte[messageCount][];
		messageAffinityDeltas = new byte[messageCount][];
		messageOptionIds = new short[messageCount][];
		for (int i=0; i < messageCount; i++)
		{
			messageIds[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			messageGroups[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			messageFlags[i] = AnimationUtil.readInt();
			messageSpeakers[i] = AnimationUtil.idTable[AnimationUtil.readShort()];
			byte messageConditionCount=AnimationUtil.readByte();
			messageConditionTypes[i] = new byte[messageConditionCount];
			messageConditionValues[i] = new byte[messageConditionCount];
			messageConditionMasks[i] = new int[messageConditionCount];
			messageActions[i] = new short[messageConditionCount];
			messageTimer0Deltas[i] = new byte[messageConditionCount];
			messageTimer1Deltas[i] = new byte[messageConditionCount];
			messageAffinityIndexes[i] = new byte[messageConditionCount];
			messageAffinityDeltas[i] = new byte[messageConditionCount];
			messageOptionIds[i] = new short[messageConditionCount];
			for (int k=0; k < messageConditionCount; k++)
			{
				messageConditionTypes[i][k] = AnimationUtil.readByte();
				messageConditionValues[i][k] = AnimationUtil.readByte();
				int mask=AnimationUtil.readInt();
				// For example, a loaded 0x5 is stored as ~0x5, which clears bits 0 and 2.
				// findMatchingMessage tests bit state + 1, so only state 1 is then rejected.
				messageConditionMasks[i][k] = (mask & 1) != 0 ? ~mask : mask;
				messageActions[i][k] = AnimationUtil.readShort();
				messageTimer0Deltas[i][k] = AnimationUtil.readByte();
				messageTimer1Deltas[i][k] = AnimationUtil.readByte();
				messageAffinityIndexes[i][k] = AnimationUtil.readByte();
				messageAffinityDeltas[i][k] = AnimationUtil.readByte();
				messageOptionIds[i][k] = AnimationUtil.readShort();
			}
			byte optionCount=AnimationUtil.readByte();
			// A shared message reads no data bytes, and message 25 must already be loaded when a
			// flagged message copies it; a flagged message before index 25 would copy null.
			if ((messageFlags[i] & 0x2000000) != 0)
			{
				messageData[i] = messageData[25];
			}
			else
			{
				messageData[i] = new byte[optionCount];
				int length=messageData[i].length;
				for (int k=0; k < length; k++)
				{
					messageData[i][k] = AnimationUtil.readByte();
				}
			}
		}
		messageData = AnimationUtil.compact(messageData);
		messageConditionTypes = AnimationUtil.compact(messageConditionTypes);
		messageConditionValues = AnimationUtil.compact(messageConditionValues);
		messageConditionMasks = AnimationUtil.compact(messageConditionMasks);
		messageActions = AnimationUtil.compact(messageActions);
		messageTimer0Deltas = AnimationUtil.compact(messageTimer0Deltas);
		messageTimer1Deltas = AnimationUtil.compact(messageTimer1Deltas);
		messageAffinityIndexes = AnimationUtil.compact(messageAffinityIndexes);
		messageAffinityDeltas = AnimationUtil.compact(messageAffinityDeltas);
		messageOptionIds = AnimationUtil.compact(messageOptionIds);
	}

	public final int getTotalMinutes()
	{
		return totalMinutes;
	}

	/**
	 * Minute of the current day, 0 to 1439.
	 */
	public final int getTimeOfDay()
	{
		return totalMinutes % 1440;
	}

	public final int getDayOfWeek()
	{
		return dayOfWeek(totalMinutes);
	}

	/**
	 * Day-of-week index 0 to 6, counted from minute 0.
	 */
	private static int dayOfWeek(int minutes)
	{
		return minutes / 1440 % 7;
	}

	/**
	 * Days start at minute 840: 840 through 2279 give 0, and 2280 gives 1.
	 */
	public final int getDayIndex()
	{
		return (totalMinutes - 840) / 1440;
	}

	public final int getGold()
	{
		return gold;
	}

	/**
	 * Spending, a negative amount, adds its size to totalSpent; income leaves totalSpent alone.
	 */
	public final void addGold(int amount)
	{
		gold += amount;
		if (amount < 0)
		{
			totalSpent -= amount;
		}
	}

	public final void setBusy(boolean busy)
	{
		this.busy = busy;
	}

	public final boolean isBusy()
	{
		return busy;
	}

	/**
	 * The accumulator is in milliseconds of real time, and each whole second
	 * advances the game clock by one minute. The remainder is kept, and a value of exactly 1000
	 * waits until the next call.
	 */
	private void advanceClock(int elapsed)
	{
		// For example, 2500 ms advances two minutes and keeps 500 ms.
		millisAccumulator += elapsed;
		if (millisAccumulator > 1000)
		{
			int seconds=millisAccumulator / 1000;
			millisAccumulator -= seconds * 1000;
			int previousMinutes=totalMinutes;
			totalMinutes += seconds;
			// MatchController receives both the old and the new minute totals.
			MatchController.onMinutesPassed(previousMinutes, totalMinutes);
		}
	}

	/**
	 * Code 83 gives 10, code 111 gives 30 and every other code gives 0.
	 */
	public static int getActionBonus(int code)
	{
		if (code == 83)
		{
			return 10;
		}
		else if (code == 111)
		{
			return 30;
		}
		return 0;
	}

	/**
	 * For the player, the base delay is 600 minutes shortened by stat 1: at 40 units, 600 * (1 -
	 * 0.4) = 360 minutes; other characters use a flat 600. If the character is on a line whose
	 * next start minus an hour lies within the next day, the earlier of the two times wins.
	 */
	public final int nextArrivalTime(int index)
	{
		int now=totalMinutes;
		int arrival;
		if (index == 0)
		{
			arrival = now + AnimationUtil.mulFixed(65536 - AnimationUtil.divFixed(statValues[1], 100 * 65536), 600);
		}
		else
		{
			arrival = now + 600;
		}
		int operating;
		if (currentLines[index] != -1
				&& (operating = nextOperatingTime(index, now) - 60) > now
				&& operating - now < 1440)
		{
			// For example, now 1000 and next start 1500 give 1440, which replaces an arrival of
			// 1600.
			arrival = Math.min(operating, arrival);
		}
		return arrival;
	}

	/**
	 * Needs the player on a line, because it reads the current stop's end minute. The wait wraps
	 * into the next day, so end 480 at minute 1380 gives -900 + 1440 = 540 minutes.
	 */
	public final void sleepUntilMorning()
	{
		int delay;
		if ((delay = getEndMinute(currentLines[0], currentStops[0]) - getTimeOfDay()) < 0)
		{
			delay += 1440;
		}
		advanceClock(delay * 1000);
		addItemStat(1, -40 * 65536);
		addItemStat(0, -20 * 65536);
		addItemStat(3, -20 * 65536);
		addItemStat(5, -25 * 65536);
		// Stat 2 rises by 50 units when below 35 units and otherwise falls by 15.
		addItemStat(2, (statValues[2] < 35 * 65536) ? 50 * 65536 : -15 * 65536);
		// Pauses tick's stat, effect and character processing for 2500 ms of elapsed time.
		busyTicks = 2500;
	}

	/**
	 * A target time not later than now advances no minutes. Stats 0 and 3 fall only when effects 0
	 * and 8 are absent from every slot.
	 */
	public final void sleepUntil(int time)
	{
		advanceClock((time - totalMinutes) * 1000);
		addItemStat(1, 100 * 65536);
		addItemStat(2, -10 * 65536);
		applyStatIfFree(0, -20 * 65536, 0);
		applyStatIfFree(3, -15 * 65536, 8);
		busyTicks = 2500;
	}

	public final int getItemCount(int index)
	{
		return itemCounts[index];
	}

	public final int countOwnedItemTypes()
	{
		// Number of items with a nonzero count.
		return itemCounts.length - AnimationUtil.countByte(0, itemCounts);
	}

	public final int findItemSlot(int code)
	{
		return AnimationUtil.indexOfNthNonZero(code, itemCounts, 0);
	}

	/**
	 * Adds at most the room left under saveData.spriteFlagsA and returns the amount actually
	 * added. With a cap of 5 and 4 owned, adding 3 adds and returns 1. Negative counts are not
	 * limited by the cap check.
	 */
	public final int addItemCount(int index, int count)
	{
		int amount=Math.min(count, GameLogic.saveData.spriteFlagsA[index] - itemCounts[index]);
		itemCounts[index] += amount;
		return amount;
	}

	/**
	 * Lists items owned with saveData.spriteAnim bit 0x400, one menu entry each, and gives every
	 * entry the same message index so the two lists stay parallel.
	 */
	public final void addItemEffects(short[] targets, short[] targetIndexes, int message)
	{
		short title=messageIds[message];
		GameLogic.initMenu(targets, title);
		GameLogic.initMenu(targetIndexes, title);
		byte[] counts=itemCounts;
		for (int k=0; k < counts.length; k++)
		{
			if ((counts[k] > 0) && (((GameLogic.saveData.spriteAnim[k]) & 0x400) != 0))
			{
				GameLogic.appendItem(targets, GameLogic.saveData.spriteX[k]);
				GameLogic.appendItem(targetIndexes, message);
			}
		}
	}

	/**
	 * Checks that every member of the recipe is owned before removing any, so a missing member
	 * leaves all counts unchanged.
	 */
	public final boolean consumeRecipe(int recipe)
	{
		int length=GameLogic.saveData.groupMembers[recipe].length;
		for (int k=0; k < length; k++)
		{
			short item=GameLogic.saveData.groupMembers[recipe][k];
			if (itemCounts[item] < 1)
			{
				return false;
			}
		}
		for (int k=0; k < length; k++)
		{
			addItemCount(GameLogic.saveData.groupMembers[recipe][k], -1);
		}
		return true;
	}

	public final int getSkillXp(int index)
	{
		return skillXp[index];
	}

	public final int getSkillCount()
	{
		return skillIds.length;
	}

	public final int getSkillId(int index)
	{
		return skillIds[index];
	}

	public final int[] getSkillTargets(int index)
	{
		return skillTargets[index];
	}

	/**
	 * Levels 0, 1 and 5 make no progress. At level 3 with threshold 4, each target item is used on
	 * every fifth call, and its counter then restarts.
	 */
	public final void advanceSkillProgress(int index)
	{
		if (getSkillLevel(index) <= 1 || getSkillLevel(index) == 5)
		{
			return;
		}
		int bonus=0;
		if (getSkillLevel(index) == 3)
		{
			bonus = 1;
		}
		else if (getSkillLevel(index) == 4)
		{
			bonus = 2;
		}
		for (int k=0; k < 2; k++)
		{
			skillProgress[index][k]++;
			if (skillProgress[index][k] >= skillThresholds[index][k] + bonus)
			{
				skillProgress[index][k] = 0;
				addItemCount(skillTargets[index][k], -1);
			}
		}
	}

	public final int getSkillReward(int index)
	{
		return skillRewards[index][getSkillLevel(index)];
	}

	/**
	 * Each level spans 65536 experience points.
	 */
	public final int getSkillLevel(int index)
	{
		return skillXp[index] / 65536;
	}

	/**
	 * The cap at the next level boundary means one call never skips a level. For example, level 1
	 * with 100000 XP and a bonus of 40000 ends at 131072, level 2.
	 */
	public final void gainSkillXp(int index)
	{
		int[] xp=skillXp;
		int level;
		if ((level = getSkillLevel(index)) < 5)
		{
			if (MatchController.gameMode == 0)
			{
				xp[index] += skillBonuses[index][level] * 50 / 100;
			}
			else
			{
				xp[index] += skillBonuses[index][level];
			}
			xp[index] = Math.min(xp[index], (level + 1) * 65536);
		}
	}

	/**
	 * Moves the player to a line and stop, or off all lines with -1, and clears the action and
	 * failure counts. When joining a different line, it records today's weekday before asking
	 * nextOperatingTime, so the search skips today. It then builds the announcement text with the
	 * next start time and day icon and shows news with an effect: 4 for a higher stop on the same
	 * line, 3 for a new line, otherwise 0.
	 */
	public final void boardLine(int line, int stop)
	{
		byte previousLine=currentLines[0];
		byte previousStop=currentStops[0];
		currentLines[0] = (byte) line;
		currentStops[0] = (byte) stop;
		if (line != -1)
		{
			boardedStops[line] = (byte) stop;
		}
		actionCount = 0;
		failureCount = 0;
		if (line != -1)
		{
			if (previousLine != line)
			{
				lastDayIndex = (byte) dayOfWeek(totalMinutes);
			}
			int actionCode;
			if (previousLine == line)
			{
				// Text 492 for a higher stop, 224 for a lower or equal stop on the same line, and
				// 329 for a new line.
				actionCode = (stop > previousStop ? 492 : 224);
			}
			else
			{
				actionCode = 329;
			}
			int dayOfTarget=dayOfWeek(nextOperatingTime(0, totalMinutes));
			int sprite;
			// Icon 216 when the next operating day is tomorrow, otherwise that weekday's icon.
			if (dayOfWeek(totalMinutes + 1440) == dayOfTarget)
			{
				sprite = 216;
			}
			else
			{
				sprite = weekdayIconIds[dayOfTarget];
			}
			Sprite fromSprite=AnimationUtil.getBuffer(sprite);
			Sprite toSprite=AnimationUtil.nextTextBuffer();
			AnimationUtil.appendTime(stopStartMinutes[line][stop]);
			AnimationUtil.applyTripleFunction(-11, actionCode, fromSprite, toSprite,
					AnimationUtil.getBuffer(GameLogic.saveData.titleIds[routeEntityTypes[line]]));
			int effect=0;
			if (previousLine == line)
			{
				if (stop > previousStop)
				{
					effect = 4;
					GameLogic.profile.triggerEvent(14);
					if (stop == routeStops[line].length - 1)
					{
						if (cityIndex == 0 && line == 0)
						{
							triggerEvent(15);
						}
						if (cityIndex == 1 && line == 1)
						{
							triggerEvent(21);
						}
					}
				}
			}
			else if (line != -1)
			{
				effect = 3;
			}
			MatchController.showNews(-11,getRouteStop(line, stop), effect);
		}
	}

	/**
	 * Each action earns the stop's pay, and every third action removes one failure.
	 */
	public final int performAction()
	{
		// Reads the current stop's pay, so the player must be on a line.
		int pay=getStopPay(currentLines[0], currentStops[0]);
		addGold(pay);
		actionCount++;
		// With a count taken after the increment, actions 2, 5, 8 and so on each remove one
		// failure when any are pending.
		if (actionCount % 3 == 2 && failureCount > 0)
		{
			failureCount--;
		}
		return pay;
	}

	/**
	 * The third failure calls boardLine(-1, 0), which leaves the line and clears both counters.
	 */
	public final void recordFailure()
	{
		failureCount++;
		if (failureCount >= 3)
		{
			boardLine(-1, 0);
		}
	}

	/**
	 * Type 2 gives skill 1's level, type 4 counts characters in a state with flag 0x10, and type 5
	 * counts those that also finished schedule 17 (param 0) or 18 (param 1). Type 6 gives the
	 * highest of three tiers owned, items 0 to 2 for param 0 and 7 to 9 for param 1. Type 7 gives
	 * actionCount, and any other type gives skill 0's level.
	 */
	public final int getQueryValue(int type, int param)
	{
		int count=0;
		switch (type)
		{
			case 2:
			{
				return getSkillLevel(1);
			}
			case 4:
			{
				for (int i=1; i < characterCount; i++)
				{
					byte state=characterStates[i];
					if ((sceneFlags[state] & 0x10) != 0)
					{
						count++;
					}
				}
				return count;
			}
			case 5:
			{
				switch (param)
				{
					case 0:
					{
						for (int i=1; i < characterCount; i++)
						{
							byte state=characterStates[i];
							if ((sceneFlags[state] & 0x10) != 0 && isScheduleCompleted(i, 17))
							{
								count++;
							}
						}
						break;
					}
					case 1:
					{
						for (int i=1; i < characterCount; i++)
						{
							byte state=characterStates[i];
							if ((sceneFlags[state] & 0x10) != 0 && isScheduleCompleted(i, 18))
							{
								count++;
							}
						}
						break;
					}
					default:
						return 0;
				}
				return count;
			}
			case 6:
			{
				switch (param)
				{
					case 0:
						if (itemCounts[2] > 0)
						{
							return 3;
						}
						else if (itemCounts[1] > 0)
						{
							return 2;
						}
						else if (itemCounts[0] > 0)
						{
							return 1;
						}
						return 0;
					case 1:
						if (itemCounts[9] > 0)
						{
							return 3;
						}
						else if (itemCounts[8] > 0)
						{
							return 2;
						}
						else if (itemCounts[7] > 0)
						{
							return 1;
						}
						return 0;
					default:
						return 0;
				}
			}
			case 7:
				return actionCount;
			default:
				return getSkillLevel(0);
		}
	}

	/**
	 * Text id for each query type of getQueryValue, with 434 for unknown combinations.
	 */
	public static int getCategoryId(int type, int param)
	{
		switch (type)
		{
			case 0:
				return 581;
			case 2:
				return 588;
			case 4:
				return 281;
			case 5:
				switch (param)
				{
					case 0:
						return 158;
					case 1:
						return 157;
					default:
						return 434;
				}
			case 6:
				switch (param)
				{
					case 0:
						return 156;
					case 1:
						return 155;
					default:
						return 434;
				}
			case 7:
				return 154;
			default:
				return 434;
		}
	}

	/**
	 * Each pair of condition bytes holds a query type and the minimum value that query must reach.
	 */
	public final boolean canPerformAction(int line, int stop)
	{
		byte[] conditions=stopConditions[line][stop];
		byte type1=conditions[0];
		byte value1=conditions[1];
		if (type1 != -1 && getQueryValue(type1, line) < value1)
		{
			return false;
		}
		byte type2=conditions[2];
		byte value2=conditions[3];
		if (type2 != -1 && getQueryValue(type2, line) < value2)
		{
			return false;
		}
		byte type3=conditions[4];
		byte value3=conditions[5];
		if (type3 != -1 && (!transferFlag || type3 != 7) && getQueryValue(type3, line) < value3)
		{
			return false;
		}
		if (stop >= 1)
		{
			byte routeCharacter=routeCharacters[line];
			byte state=characterStates[routeCharacter];
			if ((sceneFlags[state] & 2) != 0)
			{
				return false;
			}
		}
		transferFlag = false;
		return true;
	}

	public final int findRouteIndex(Entity entity)
	{
		return AnimationUtil.indexOfShort(entity.getTypeId(), routeEntityTypes);
	}

	/**
	 * Returns the line's boarded stop minus one, never below 0, and arms the transfer waiver used by
	 * canPerformAction when that stop is non-zero.
	 */
	public final int getTransferCount(int index)
	{
		if (index == -1)
		{
			return 0;
		}
		if (boardedStops[index] != 0)
		{
			transferFlag = true;
		}
		return Math.max((boardedStops[index] - 1), 0);
	}

	/**
	 * True when the player is on a line and that stop's day mask includes today.
	 */
	public final boolean isStopOpen()
	{
		if (currentLines[0] == -1)
		{
			return false;
		}
		int mask=weekdayMasks[dayOfWeek(totalMinutes)];
		if ((stopDayMasks[currentLines[0]][currentStops[0]] & mask) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Bounds are shifted into 0..1439, and when start is not below end the window wraps past
	 * midnight. With -120 and 480, the window runs from 1320 through 480, so minute 100 is inside
	 * and minute 600 is outside. Equal bounds match every minute.
	 */
	public static boolean isInTimeWindow(int minute, int startMinute, int endMinute)
	{
		int start=(startMinute + 1440) % 1440;
		int end=(endMinute + 1440) % 1440;
		if (start < end)
		{
			if (minute < start || minute > end)
			{
				return false;
			}
		}
		else if (minute < start && minute > end)
		{
			return false;
		}
		return true;
	}

	public final int getStopStatus(int index)
	{
		return getRouteStatus(index, totalMinutes);
	}

	/**
	 * Returns 1 within 30 minutes before the stop's start, 2 during the first hour, 4 until the
	 * end minute, and 8 otherwise or when off a line or outside the stop's days. It adds 0x10 when
	 * the minute falls 11 to 1 hours before the start. Off a line, that window instead ends at
	 * 480, 540 with schedule 10 or 420 with schedule 11. For example, start 540 and minute 520
	 * give 1, which becomes 0x11 because the window runs 1320 to 480 and 520 is outside it.
	 */
	public final int getRouteStatus(int index, int time)
	{
		int day=dayOfWeek(time);
		int minuteOfDay=time % 1440;
		int defaultStart=480;
		if (findSchedule(index, 10) != -1)
		{
			defaultStart = 540;
		}
		else if (findSchedule(index, 11) != -1)
		{
			defaultStart = 420;
		}
		int windowEnd=defaultStart;
		int windowStart=defaultStart - 600;
		int status;
		int line;
		if ((line = currentLines[index]) == -1)
		{
			status = 8;
		}
		else
		{
			byte stop=currentStops[index];
			short startMinute=stopStartMinutes[line][stop];
			// On the weekday it joined a new line the player always gets 8, and seeing any other
			// day clears lastDayIndex, so the skip lasts for only that weekday.
			if (index != 0 || day != lastDayIndex)
			{
				if (index == 0)
				{
					lastDayIndex = -1;
				}
				int dayMask=weekdayMasks[day];
				if ((stopDayMasks[line][stop] & dayMask) != 0)
				{
					short endMinute=stopEndMinutes[line][stop];
					if (minuteOfDay >= startMinute - 30)
					{
						if (minuteOfDay < startMinute)
						{
							status = 1;
						}
						else if (minuteOfDay < startMinute + 60)
						{
							status = 2;
						}
						else if (minuteOfDay < endMinute)
						{
							status = 4;
						}
						else
						{
							status = 8;
						}
					}
					else
					{
						status = 8;
					}
				}
				else
				{
					status = 8;
				}
			}
			else
			{
				status = 8;
			}
			windowStart = startMinute - 660;
			windowEnd = startMinute - 60;
		}
		if (isInTimeWindow(minuteOfDay, windowStart, windowEnd))
		{
			status |= 0x10;
		}
		return status;
	}

	/**
	 * Looks ahead up to seven days from the day of time for the first day in the stop's day mask.
	 * It skips the player's lastDayIndex and skips today when the start minute has passed. The
	 * result is midnight of totalMinutes' day plus the start minute plus the days skipped. Callers
	 * here pass totalMinutes and make sure the character is on a line.
	 */
	private int nextOperatingTime(int index, int time)
	{
		byte line=currentLines[index];
		byte stop=currentStops[index];
		int stopDays=getStopDayMask(line, stop);
		int startMinute=getStartMinute(line, stop);
		int minuteOfDay= time % 1440;
		int day;
		int dayCheck=(day = dayOfWeek(time));
		int k;
		for (k=0; k < 7; k++)
		{
			dayCheck = (day + k) % 7;
			if ((stopDays & weekdayMasks[dayCheck]) != 0)
			{
				if (index != 0 || dayCheck != lastDayIndex)
				{
					if (dayCheck != day || minuteOfDay < startMinute)
					{
						break;
					}
				}
			}
		}
		// If no day in the loop qualifies, k ends at 7, the same weekday next week. For
		// example, 840 minutes on day 0 with a start of 600 and only day 0 operating gives 7 *
		// 1440 + 600 = 10680.
		int result=(totalMinutes / 1440 * 1440) + startMinute;
		if (dayCheck != day)
		{
			result += k * 1440;
		}
		return result;
	}

	/**
	 * True only when the player is on a line and the entity's type is that line's entity type.
	 */
	private boolean isOnRoute(Entity entity, int unused)
	{
		byte line;
		if ((line = currentLines[0]) == -1)
		{
			return false;
		}
		if (entity != null)
		{
			short typeId=routeEntityTypes[line];
			if (entity.getTypeId() == typeId)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A null entity skips the route match; otherwise the player must be on the entity's line.
	 * Either way, the stop must be in status 1 or 2, from 30 minutes before the start through its
	 * first hour.
	 */
	public final boolean isBoardable(Entity entity)
	{
		if(entity!= null)
		{
			if(!isOnRoute(entity, 0))
			{
				return false;
			}
		}
		if ((getStopStatus(0) & 3) != 0)
		{
			return true;
		}
		return false;
	}

	public final int getRouteLength(int index)
	{
		return routeStops[index].length;
	}

	/**
	 * -1, no line, maps to text 162.
	 */
	public final int getLineId(int index)
	{
		if (index == -1)
		{
			return 162;
		}
		return lineIds[index];
	}

	public final int getRouteEntityType(int index)
	{
		return routeEntityTypes[index];
	}

	public final int getRouteCharacter(int line)
	{
		return routeCharacters[line];
	}

	/**
	 * The last stop, measured with GameLogic.profile's stop lists, gives the route's end time, and
	 * every other stop gives its start time.
	 */
	public final int getRouteTime(int index, int stop)
	{
		if (stop == GameLogic.profile.routeStops[index].length - 1)
		{
			return routeEndTimes[index];
		}
		return routeStartTimes[index];
	}

	public final int getRouteStop(int index, int stop)
	{
		return routeStops[index][stop];
	}

	public final int getStopPay(int index, int stop)
	{
		return stopPay[index][stop];
	}

	public final int getStopDayMask(int index, int stop)
	{
		return stopDayMasks[index][stop];
	}

	/**
	 * 0 when the player is off every line, so no day or 0x20 bit matches.
	 */
	public final int getCurrentDayMask()
	{
		byte line=currentLines[0];
		byte stop=currentStops[0];
		if (line >= 0 && stop >= 0)
		{
			return stopDayMasks[line][stop];
		}
		return 0;
	}

	public final int getStartMinute(int index, int stop)
	{
		return stopStartMinutes[index][stop];
	}

	public final int getEndMinute(int index, int stop)
	{
		return stopEndMinutes[index][stop];
	}

	public final byte[] getStopCondition(int index, int stop)
	{
		return stopConditions[index][stop];
	}

	/**
	 * 0 without a city, which matches no event flags.
	 */
	private int getCityCategory()
	{
		if (cityIndex == -1)
		{
			return 0;
		}
		return categoryFlags[cityIndex];
	}

	public final int getAvailableBuildings()
	{
		return AnimationUtil.countMaskedShorts(getCityCategory(), eventFlags);
	}

	public final int findBuilding(int index)
	{
		return AnimationUtil.indexOfNthMaskedShort(index, eventFlags, getCityCategory());
	}

	/**
	 * City 0 is bit 0x800000 and city 1 is bit 0x1000000; together they form the 0x1800000 message
	 * flag field.
	 */
	private int getCityMask()
	{
		switch (cityIndex)
		{
			case 0:
			{
				return 8388608;
			}
			case 1:
			{
				return 16777216;
			}
			default:
			{
				return 0;
			}
		}
	}

	public final boolean isBossReady()
	{
		if (allGoalsMet && !bossDefeated)
		{
			return true;
		}
		return false;
	}

	/**
	 * Moves the offered goal into the first empty queue slot and restarts the queue timer; nothing
	 * happens when the queue is full or no goal is offered.
	 */
	public final void takeQueuedGoal()
	{
		int slot;
		if ((slot = findQueueSlot(-1)) != -1 && queuedGoal != -1)
		{
			queueSlots[slot] = queuedGoal;
			queuedGoal = -1;
			queueTimer = 0;
			MatchController.onGoalTaken(slot);
		}
	}

	public final boolean hasFreeQueueSlot()
	{
		if (AnimationUtil.indexOfByte(-1, queueSlots) != -1)
		{
			return true;
		}
		return false;
	}

	private int findQueueSlot(int code)
	{
		return AnimationUtil.indexOfByte(code, queueSlots);
	}

	public final int getQueuedGoal()
	{
		return queuedGoal;
	}

	public final int getQueueSlot(int index)
	{
		return queueSlots[index];
	}

	/**
	 * Indexes outside the event table give text 258.
	 */
	public final int getEventTextId(int index)
	{
		if (index < 0 || index >= eventIds.length)
		{
			return 258;
		}
		return eventIds[index];
	}

	public final int getEventCount()
	{
		return eventIds.length;
	}

	/**
	 * Removes the code from the queue or from the offered goal. It then marks its bit among the
	 * current city's events, where bits follow the order of matching eventFlags entries: with
	 * matches at 1, 4 and 6, event 4 is bit 1. When every city bit is set, allGoalsMet becomes
	 * true, which also happens with no city, since zero of zero bits match. Gold follows once all
	 * events without flag 2 are done, 5000 and only once per MatchController.completionRewarded,
	 * plus 600 for codes 20 and 25.
	 */
	public final void triggerEvent(int code)
	{
		int slot;
		int completed=0;
		if ((slot = findQueueSlot(code)) != -1)
		{
			completed = 1;
			queueSlots[slot] = -1;
		}
		else if (queuedGoal == code)
		{
			completed = 1;
			queuedGoal = -1;
			queueTimer = 0;
		}
		int bit=0;
		int doneCount=0;
		int length=eventIds.length;
		int cityCategory=getCityCategory();
		for (int k=0; k < length; k++)
		{
			if ((eventFlags[k] & cityCategory) != 0)
			{
				int mask=1 << bit;
				if (code == k && (unlockedFlags & mask) == 0)
				{
					unlockedFlags |= mask;
					completed = 1;
				}
				if ((unlockedFlags & mask) != 0)
				{
					doneCount++;
				}
				bit++;
			}
		}
		if (completed != 0)
		{
			AnimationUtil.markGoalDone(code);
			// The slot is -1 unless the code came from a queue slot.
			MatchController.onEventCompleted(code, slot);
		}
		if (doneCount == bit)
		{
			allGoalsMet = true;
			if (!gameOver && !MatchController.completionRewarded)
			{
				int allMet=1;
				for (int k=0; k < eventIds.length; k++)
				{
					if ((eventFlags[k] & 2) == 0)
					{
						if (!AnimationUtil.isGoalDone(k))
						{
							allMet = 0;
							break;
						}
					}
				}
				if (allMet != 0)
				{
					MatchController.completionRewarded = true;
					addGold(5000);
				}
			}
		}
		// The sound is skipped when the completion reward has been given or the boss is ready.
		if (completed != 0 && !MatchController.completionRewarded && !isBossReady())
		{
			Sound.play(1, 1);
		}
		if(completed != 0)
		{
			int bonus=0;
			switch (code)
			{
				case 20:
					bonus = 1;
					break;
				case 25:
					bonus = 1;
					break;
			}
			if (bonus != 0)
			{
				addGold(600);
			}
		}
	}

	/**
	 * Sets MatchController.nextDelay, forgets stamps older than a day, and records now in the
	 * first free slot. It returns true when no slot was free, and then records nothing; the
	 * eleventh call within a day is the first refused.
	 */
	public final boolean isVisitLimitReached()
	{
		MatchController.nextDelay = 60;
		int[] visits=visitTimes;
		int now=totalMinutes;
		int filled=0;
		int freeIndex=-1;
		for (int k=0; k < 10; k++)
		{
			int visit=visits[k];
			if (now - visit > 1440)
			{
				visits[k] = visit = -1;
			}
			if (visit == -1)
			{
				if (freeIndex == -1)
				{
					freeIndex = k;
					visits[k] = now;
				}
			}
			// visit still holds -1 for the slot just claimed, so the new stamp is not counted in
			// filled.
			if (visit != -1)
			{
				filled++;
			}
		}
		if (freeIndex == -1 || filled >= 10)
		{
			return true;
		}
		return false;
	}

	public final boolean isUnlocked(int bit)
	{
		if ((unlockedFlags & 1 << bit) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Codes unknown to saveData.indexOfFlagged are never set and always read false.
	 */
	public final boolean isEquipped(int code)
	{
		int slot;
		if ((slot = GameLogic.saveData.indexOfFlagged(code)) != -1)
		{
			if ((ownedFlags & 1 << slot) != 0)
			{
				return true;
			}
		}
		return false;
	}

	public final void markEquipped(int code)
	{
		int slot;
		if ((slot = GameLogic.saveData.indexOfFlagged(code)) != -1)
		{
			ownedFlags |= 1 << slot;
		}
	}

	public final int getItemTypeCount()
	{
		return itemTypeCount;
	}

	public final short getItemId(int index)
	{
		return itemIds[index];
	}

	public final short getItemCost(int index)
	{
		return itemCosts[index];
	}

	public final short getItemSellPrice(int index)
	{
		return itemSellPrices[index];
	}

	public final int getItemStat(int index)
	{
		return statValues[index];
	}

	public final void addItemStat(int index, int delta)
	{
		// Stats are fixed point with 65536 per unit, kept within 0..100
		int[] stats=statValues;
		stats[index] += delta;
		stats[index] = AnimationUtil.clamp(stats[index], 0, 100 * 65536);
	}

	/**
	 * Skips the change while effect code sits in any equipment slot.
	 */
	private void applyStatIfFree(int index, int delta, int code)
	{
		if (findEquippedSlot(code) == -1)
		{
			addItemStat(index, delta);
		}
	}

	public final void setStatDecay(int index, int value)
	{
		statDecay[index] = value;
	}

	/**
	 * ORs the mask of every stat that is below its threshold.
	 */
	public final int getUnmetItemMask()
	{
		int mask=0;
		int[] stats=this.statValues;
		short[] masks=this.itemMasks;
		int[] thresholds=this.itemThresholds;
		for (int k=0; k < stats.length; k++)
		{
			if (stats[k] < thresholds[k])
			{
				mask |= masks[k];
			}
		}
		return mask;
	}

	/**
	 * Sums equipped effect values into the four display sums, clamps the first two to plus or
	 * minus 100 units, and picks the face from the lowest and highest sums. A sum below -10 units
	 * wins, giving one face per stat from the strong set under -50 or the mild set otherwise.
	 * Failing that, the highest sum above 75, 40 or 10 units picks a face. For example, sums of 5,
	 * -20, 30 and 0 units give face 380 with strength -20 units. Effect stat indexes must stay
	 * below 4.
	 */
	private void updateFace()
	{
		int[] stats=this.displayStats;
		AnimationUtil.fill(stats, 0);
		for (int k=0; k < 6; k++)
		{
			short npc;
			if ((npc = equippedIds[k]) != -1)
			{
				byte[] effectIds=npcEffectIds[npc];
				byte[] effectValues=npcEffectValues[npc];
				int length=effectIds.length;
				for (int m=0; m < length; m++)
				{
					stats[effectIds[m]] += effectValues[m] << 16;
				}
			}
		}
		for (int k=0; k < 2; k++)
		{
			stats[k] = AnimationUtil.clamp(stats[k], -100 * 65536, 100 * 65536);
		}
		int maxValue=Integer.MIN_VALUE;
		int minIndex=-1;
		int minValue=Integer.MAX_VALUE;
		int length=4;
		for (int k=0; k < length; k++)
		{
			if (stats[k] > maxValue)
			{
				maxValue = stats[k];
			}
			if (stats[k] < minValue)
			{
				minIndex = k;
				minValue = stats[k];
			}
		}
		int face=374;
		int strength=maxValue;
		if (minValue < -10 * 65536)
		{
			if (minValue < -50 * 65536)
			{
				switch (minIndex)
				{
					case 1:
						face = 379;
						break;
					case 2:
						face = 377;
						break;
					case 3:
						face = 375;
						break;
					default:
						face = 372;
						break;
				}
			}
			else
			{
				switch (minIndex)
				{
					case 1:
						face = 380;
						break;
					case 2:
						face = 381;
						break;
					case 3:
						face = 371;
						break;
					default:
						face = 378;
						break;
				}
			}
			strength = minValue;
		}
		else if (maxValue > 10 * 65536)
		{
			if (maxValue > 75 * 65536)
			{
				face = 373;
			}
			else if (maxValue > 40 * 65536)
			{
				face = 382;
			}
			else
			{
				face = 376;
			}
			strength = maxValue;
		}
		currentFace = face;
		faceStrength = strength;
	}

	/**
	 * Puts effect npc, or -1, into the slot, restarts its timer and tells the leader. The old
	 * effect's stat changes are added back into npcStatTotals and the new one's subtracted. Some
	 * effects then remove a conflicting one: 9 and 8 exclude each other, 3 removes 7 and 4, 4
	 * removes 3, and 1 and 0 exclude each other. These removals recurse through this method and
	 * restore the removed effect's totals. The face is recomputed last.
	 */
	private void setEquipped(int slot, int npc)
	{
		short previous=equippedIds[slot];
		equippedIds[slot] = (short) npc;
		equippedTimers[slot] = 0;
		MatchController.leader.endAction(previous);
		MatchController.leader.beginAction(npc);
		byte[][] statIds=this.npcStatIds;
		int[][] statDeltas=this.npcStatValues;
		int[] totals=this.npcStatTotals;
		if (previous != -1)
		{
			for (int k=0; k < statIds[previous].length; k++)
			{
				totals[statIds[previous][k]] += statDeltas[previous][k];
			}
		}
		if (npc != -1)
		{
			for (int k=0; k < statIds[npc].length; k++)
			{
				totals[statIds[npc][k]] -= statDeltas[npc][k];
			}
			if (npc == 9)
			{
				unequipItemType(8);
			}
			else if (npc == 8)
			{
				unequipItemType(9);
			}
			else if (npc == 3)
			{
				unequipItemType(7);
				unequipItemType(4);
			}
			else if (npc == 4)
			{
				unequipItemType(3);
			}
			else if (npc == 1)
			{
				unequipItemType(0);
			}
			else if (npc == 0)
			{
				unequipItemType(1);
			}
			if (npc == 2)
			{
				MatchController.showTimedCard(578, 139);
			}
			else if (npc == 1)
			{
				MatchController.showHint((byte) 11, 133, 652);
			}
			else if (npc == 4)
			{
				MatchController.showHint((byte) 12, 136, 663);
			}
			else if (npc == 5)
			{
				MatchController.showHint((byte) 13, 132, 651);
			}
			else if (npc == 10)
			{
				MatchController.showHint((byte) 14, 135, 660);
			}
			else if (npc == 9)
			{
				MatchController.showHint((byte) 15, 137, 664);
			}
			else if (npc == 11)
			{
				MatchController.showHint((byte) 16, 129, 642);
			}
		}
		updateFace();
	}

	/**
	 * Empties only the first slot holding that effect.
	 */
	public final void unequipItemType(int type)
	{
		int slot;
		if ((slot = AnimationUtil.indexOfShort(type, equippedIds)) != -1)
		{
			setEquipped(slot, -1);
		}
	}

	/**
	 * Refused while its group effect is equipped. With no requirement rows it is ready; otherwise
	 * any one row is enough, where a positive value v needs the stat above v and a negative value
	 * needs the stat below -v.
	 */
	private boolean isNpcReady(int npc)
	{
		byte group;
		if ((group = npcGroups[npc]) != -1 && findEquippedSlot(group) != -1)
		{
			return false;
		}
		int[] stats=this.statValues;
		byte[] ids=npcRequirementIds[npc];
		int[] values=npcRequirementValues[npc];
		int length;
		if ((length = ids.length) == 0)
		{
			return true;
		}
		for (int k=0; k < length; k++)
		{
			byte statId=ids[k];
			int value=values[k];
			int current=stats[statId];
			if (value > 0 && current > value)
			{
				return true;
			}
			else if (value < 0 && current < -value)
			{
				return true;
			}
		}
		return false;
	}

	public final int findEquippedSlot(int code)
	{
		short[] slots=this.equippedIds;
		for (int k=0; k < 6; k++)
		{
			if (slots[k] == code)
			{
				return k;
			}
		}
		return -1;
	}

	public final int getFaceStrength()
	{
		return faceStrength;
	}

	/**
	 * Restarts the 1000 ms focus timer, after which tick clears the focus to -1.
	 */
	public final void setFocusCharacter(int focus)
	{
		this.focusCharacter = focus;
		focusTicks = 0;
	}

	public final int getFocusCharacter()
	{
		return focusCharacter;
	}

	public final boolean isFocusTimerRunning()
	{
		if (focusTicks < 1000)
		{
			return true;
		}
		return false;
	}

	/**
	 * Only an inactive character, state 0, starts. It goes to state 2 when timer 0 is negative and
	 * to state 1 otherwise, and the sign is read before setCharacterState zeroes the timers.
	 */
	private boolean tryActivateCharacter(int index)
	{
		if (characterStates[index] == 0)
		{
			int state=1;
			if (characterTimers[index][0] < 0)
			{
				state = 2;
			}
			setCharacterState(index, state);
			return true;
		}
		return false;
	}

	/**
	 * dx and dy are whole units; timer 0 at 28 units plus 5 stops at 30.
	 */
	public final void adjustCharacterTimers(int index, int dx, int dy)
	{
		int[] timers;
		int x=(timers = characterTimers[index])[0] + (dx << 16);
		int y=timers[1] + (dy << 16);
		timers[0] = AnimationUtil.clamp(x, -30 * 65536, 30 * 65536);
		timers[1] = AnimationUtil.clamp(y, -5 * 65536, 30 * 65536);
	}

	/**
	 * Takes the first transition row of the current state whose condition holds. A negative value
	 * needs the timer at or below it, while 0 or positive needs it at or above; value -3 passes at
	 * -4 units. A move to state 1 becomes state 2 while timer 0 is negative.
	 */
	private boolean checkCharacterConditions(int index)
	{
		byte state=characterStates[index];
		int[] timers=characterTimers[index];
		byte[] nextStates=conditionNextStates[state];
		byte[] targets=conditionTargets[state];
		short[] values=conditionValues[state];
		int length=nextStates.length;
		for (int k=0; k < length; k++)
		{
			int ok=1;
			byte target=targets[k];
			short value=values[k];
			int current=timers[target];
			int negative=(value < 0) ? 1 : 0;
			int threshold=value << 16;
			if ((negative != 0 && current > threshold) || (negative == 0 && current < threshold))
			{
				ok = 0;
			}
			if (ok != 0)
			{
				byte nextState;
				if ((nextState = nextStates[k]) == 1 && timers[0] < 0)
				{
					nextState = 2;
				}
				setCharacterState(index, nextState);
				return true;
			}
		}
		return false;
	}

	/**
	 * Fires event 10 when this character finished schedule 17. Among characters in a state with
	 * flag 1, it then fires event 19 for the second and each later one that finished 17, and event
	 * 24 likewise for schedule 18.
	 */
	private void onCharacterAlerted(int index)
	{
		if (isScheduleCompleted(index, 17))
		{
			triggerEvent(10);
		}
		int first=0;
		int second=0;
		byte[] states=characterStates;
		for (int k=1; k < states.length; k++)
		{
			if ((sceneFlags[states[k]] & 1) != 0)
			{
				if (isScheduleCompleted(k, 17))
				{
					if (++first >= 2)
					{
						GameLogic.profile.triggerEvent(19);
					}
				}
				if (isScheduleCompleted(k, 18))
				{
					if (++second >= 2)
					{
						GameLogic.profile.triggerEvent(24);
					}
				}
			}
		}
	}

	/**
	 * Zeroes the character's timers on every change. When the new state gains flag 0x10 over the
	 * old one, onCharacterAlerted runs. When it gains flag 0x8 in gameMode 1 with
	 * GameLogic.currentState 40, event 4 fires. State 12 shows a card, and other states show the
	 * scene text with the character's name.
	 */
	private void setCharacterState(int index, int state)
	{
		byte[] states;
		byte previous=(states = characterStates)[index];
		states[index] = (byte) state;
		AnimationUtil.fill(characterTimers[index], 0);
		if ((sceneFlags[previous] & 0x10) == 0 && (sceneFlags[state] & 0x10) != 0)
		{
			onCharacterAlerted(index);
		}
		if ((sceneFlags[previous] & 0x8) == 0 && (sceneFlags[state] & 0x8) != 0)
		{
			if (MatchController.gameMode == 1)
			{
				if (GameLogic.currentState == 40)
				{
					triggerEvent(4);
				}
			}
		}
		if (state == 12)
		{
			AnimationUtil.showCard(1, index, 126, -1);
		}
		else
		{
			AnimationUtil.storeExpression(-11, sceneFrames[state], characterIds[index]);
			MatchController.showTimedCard(-11,sceneIds[state]);
		}
	}

	/**
	 * Adds delta whole units to one affinity, up to 200, and takes 10 units from each other one,
	 * down to 0. For example, 50, 0, 0 with 20 added at index 1 becomes 40, 20, 0. Unless quiet is
	 * set, a change of the top index shows that bar's speech.
	 */
	public final void adjustAffinity(int index, int affinityIndex, int delta, boolean quiet)
	{
		int previousMax=getMaxAffinityIndex(index);
		int[] affinities=characterAffinities[index];
		for (int k=0; k < affinities.length; k++)
		{
			if (k == affinityIndex)
			{
				affinities[affinityIndex] += (delta << 16);
				if (affinities[affinityIndex] > 200 * 65536)
				{
					affinities[affinityIndex] = 200 * 65536;
				}
			}
			else
			{
				affinities[k] -= 10 * 65536;
				if (affinities[k] < 0)
				{
					affinities[k] = 0;
				}
			}
		}
		int currentMax;
		if ((currentMax = getMaxAffinityIndex(index)) != previousMax && !quiet)
		{
			AnimationUtil.storeExpression(-12, barIds[currentMax], characterIds[index]);
			MatchController.showSpeech(-12, -1);
		}
	}

	/**
	 * Fills result with flags, target text and scene sound. With second 0, first is activated and
	 * flagged. With both nonzero, only flags and target are set. With first 0, the matching
	 * message row of character second drives schedule progress, history, timers, affinity, special
	 * actions and state changes.
	 */
	public final void selectAction(int[] result, int first, int second, int actionId)
	{
		int flags=0;
		short target=-1;
		short subTarget=-1;
		int hit=0;
		int messageFlag=messageFlags[actionId];
		if (second == 0)
		{
			if ((messageFlag & 0x80000) == 0)
			{
				if (actionId == 19)
				{
					flags = 35;
					target = 11;
				}
				else
				{
					flags = 19;
					target = 10;
				}
			}
			setCharacterFlag(first, 1);
			setCharacterFlag(0, 1);
			if (tryActivateCharacter(first))
			{
			}
		}
		else
		{
			if (first != 0)
			{
				if ((messageFlag & 0x80000) == 0)
				{
					flags = 20;
					target = 10;
				}
			}
			else
			{
				int row;
				if ((row = findMatchingMessage(second, actionId)) == -1)
				{
					if ((messageFlag & 0x200000) != 0)
					{
						target = -1;
					}
					else
					{
						target = -1;
					}
				}
				else
				{
					boolean progressed=false;
					byte progressType;
					if ((progressType = messageConditionValues[actionId][row]) != -1)
					{
						progressed = progressSchedule(second, progressType);
					}
					short[] history=characterHistories[second];
					// Shifts the history so the newest id sits at 0 and the oldest of ten drops
					// off.
					for (int k=9; k > 0; k--)
					{
						history[k] = history[k - 1];
					}
					history[0] = (short) actionId;
					if ((messageFlag & 0x10) != 0)
					{
						clearCharacterFlag(second, 1);
					}
					else
					{
						setCharacterFlag(second, 1);
						setCharacterFlag(0, 1);
					}
					target = messageOptionIds[actionId][row];
					int proceed=1;
					Unit unit=MatchController.findUnitById(second);
					// A retreating unit given a row with no option text gets no timer or affinity
					// change.
					if (target == -1 && unit != null && unit.isRetreating())
					{
						proceed = 0;
					}
					int timerChange=0;
					if (proceed != 0)
					{
						byte timer0Delta=messageTimer0Deltas[actionId][row];
						byte timer1Delta=messageTimer1Deltas[actionId][row];
						adjustCharacterTimers(second, timer0Delta, timer1Delta);
						timerChange = timer0Delta + timer1Delta;
						if (timer1Delta > 0)
						{
							flags = 0x40;
						}
						// The progressed result is passed as quiet, so a schedule completion,
						// which shows its own speech, suppresses the affinity speech.
						adjustAffinity(second, messageAffinityIndexes[actionId][row],
								messageAffinityDeltas[actionId][row], progressed);
					}
					short actionFlags;
					// Bit 8 of the row's action enables the per-message specials: states 11 to 14
					// for messages 49, 50, 60 and 59, flag 2 set or cleared for 61 and 62,
					// promotion for 63, and unit selection for 64.
					if (((actionFlags = messageActions[actionId][row]) & 8) != 0)
					{
						int nextState=-1;
						if (actionId == 49)
						{
							nextState = 11;
						}
						else if (actionId == 50)
						{
							nextState = 12;
						}
						else if (actionId == 60)
						{
							nextState = 13;
						}
						else if (actionId == 59)
						{
							nextState = 14;
						}
						else if (actionId == 61)
						{
							setCharacterFlag(second, 2);
							MatchController.showTimedCard(403, 417);
						}
						else if (actionId == 62)
						{
							clearCharacterFlag(second, 2);
							MatchController.showTimedCard(404, 331);
						}
						else if (actionId == 63)
						{
							if ((actionFlags & 0x800) != 0)
							{
								MatchController.showTimedCard(493, characterIds[second]);
							}
							else
							{
								byte line=currentLines[0];
								byte stop;
								if ((stop = currentStops[0])
										< stopDayMasks[line].length - 1)
								{
									MatchController.offerPromotion(line, stop + 1);
								}
							}
						}
						else if (actionId == 64)
						{
							MatchController.selectNextUnit();
						}
						int changed;
						if (nextState != -1)
						{
							setCharacterState(second, nextState);
							changed = 1;
						}
						else
						{
							changed = 0;
						}
						if (changed != 0)
						{
							hit = 1;
						}
					}
					else if (actionId == 63)
					{
						byte line=currentLines[0];
						byte stopIdx;
						if ((stopIdx = currentStops[0]) < stopDayMasks[line].length - 1)
						{
							MatchController.takeCareerLevel(line, stopIdx + 1);
						}
					}
					// A scene change from either the transition rows or first activation makes
					// hit, which returns the new state's sound as the sub-target.
					if (checkCharacterConditions(second))
					{
						hit = 1;
					}
					else if ((messageFlag & 0x200000) == 0 && tryActivateCharacter(second))
					{
						hit = 1;
					}
					if (hit != 0)
					{
						subTarget = sceneSounds[characterStates[second]];
					}
					int flagsOut;
					if (subTarget != -1)
					{
						flagsOut = flags | 3;
					}
					else
					{
						// timerChange + 3 is clamped to 0..6, so the low bits encode the timer
						// change centred on 3. Values under 3 get 0x20 and the rest 0x10.
						flagsOut = flags | AnimationUtil.clamp(timerChange + 3, 0, 6);
					}
					// For example, timerChange -2 with no other flags gives 1 | 0x20, and any
					// flags of 3 or more get 0x10.
					if (flagsOut < 3)
					{
						flags = flagsOut | 0x20;
					}
					else
					{
						flags = flagsOut | 0x10;
					}
				}
			}
		}
		// When a target text results and one side is the player, stat 4 rises by 15 units and
		// focus moves to the other character.
		if (target != -1)
		{
			int sendTo=-1;
			if (first == 0)
			{
				sendTo = second;
			}
			else if (second == 0)
			{
				sendTo = first;
			}
			if (sendTo != -1)
			{
				addItemStat(4, 15 * 65536);
				setFocusCharacter(sendTo);
			}
		}
		result[0] = flags;
		result[1] = target;
		result[2] = subTarget;
	}

	public final int getSceneId(int index)
	{
		return sceneIds[index];
	}

	public final int getSceneFlags(int index)
	{
		return sceneFlags[index];
	}

	public final int getCharacterState(int index)
	{
		return characterStates[index];
	}

	/**
	 * For each transition whose timer already has the same sign as its threshold, writes the next
	 * state and the fixed-point fraction reached, then a -1 end mark. A timer of 2 units toward a
	 * threshold of 4 gives 32768. result needs two entries per row plus one, and timers are
	 * compared in whole units, so less than one unit counts as 0.
	 */
	public final void collectCharacterPairs(int index, int[] result)
	{
		byte state=characterStates[index];
		int[] timers=characterTimers[index];
		byte[] nextStates=conditionNextStates[state];
		byte[] targets=conditionTargets[state];
		short[] values=conditionValues[state];
		int count=0;
		int length=nextStates.length;
		for (int k=0; k < length; k++)
		{
			byte target=targets[k];
			short value=values[k];
			int timer=timers[target] >> 16;
			if ((value > 0 && timer > 0) || (value < 0 && timer < 0))
			{
				result[count] = nextStates[k];
				result[count + 1] = AnimationUtil.divFixed(timer << 16, value << 16);
				count += 2;
			}
		}
		result[count] = -1;
	}

	/**
	 * True off the lot, when some character on the side equal to saveData.currentLayer is in a
	 * state with flag 0x20, or when that layer is 0.
	 */
	public final boolean isSpecialEventActive()
	{
		if (!MatchController.isOnLot())
		{
			return true;
		}
		int special=GameLogic.saveData.currentLayer;
		int characterTotal=characterCount;
		for (int k=1; k < characterTotal; k++)
		{
			if (getCharacterSide(k) == special)
			{
				byte state=characterStates[k];
				if ((sceneFlags[state] & 0x20) != 0)
				{
					return true;
				}
			}
		}
		if (special == 0)
		{
			return true;
		}
		return false;
	}

	public final void setCharacterFlag(int index, int flag)
	{
		this.characterFlags[index] |= flag;
	}

	private void clearCharacterFlag(int index, int flag)
	{
		this.characterFlags[index] &= ~flag;
	}

	public final boolean hasCharacterFlag(int index, int flag)
	{
		if ((characterFlags[index]&flag)!=0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Number of characters whose state is nonzero.
	 */
	public final int countCharacters()
	{
		return characterStates.length - AnimationUtil.countByte(0, characterStates);
	}

	public final int findCharacter(int code)
	{
		return AnimationUtil.indexOfNthNonZero(code, characterStates, 0);
	}

	/**
	 * Units get their talk commands, filtered by message flags, the player's flags, city, route,
	 * faction and per-message rules; the town map offers only message 108. Other entities get actions
	 * from the save data, filtered the same way. When nothing qualifies, a fallback entry with
	 * index -4 is added.
	 */
	public final void collectCommandsFor(Entity entity, short[] targets, short[] targetIndexes)
	{
		if (entity.hasFlag(16384))
		{
			Unit unit=(Unit) entity;
			int messageTotal=this.messageCount;
			short[] messageIds=this.messageIds;
			int[] messageFlags=this.messageFlags;
			int unitId=unit.getSide();
			boolean retreating=unit.isRetreating();
			setFocusCharacter(unitId);
			short title=characterIds[unitId];
			GameLogic.initMenu(targets, title);
			GameLogic.initMenu(targetIndexes, title);
			if (MatchController.isOnTownMap())
			{
				GameLogic.appendItem(targets, messageIds[108]);
				GameLogic.appendItem(targetIndexes, 108);
				return;
			}
			for (int i=0; i < messageTotal; i++)
			{
				if ((messageFlags[i] & 1) != 0)
				{
					// Bit 4 limits a message to retreating units, and its absence limits it to
					// units that are not retreating.
					if (((messageFlags[i] & 4) != 0 || !retreating)
							&& ((messageFlags[i] & 4) == 0 || retreating))
					{
						// Messages whose id is 434 are never offered, and id 36 only on the lot.
						if (messageIds[i] != 434
								&& (messageIds[i] != 36 || MatchController.isOnLot()))
						{
							boolean ok=true;
							int flagsHere;
							if (((flagsHere = messageFlags[i]) & 8) != 0)
							{
								ok = !hasCharacterFlag(unitId, 1);
							}
							else if ((flagsHere & 0x10) != 0)
							{
								ok = hasCharacterFlag(unitId, 1);
							}
							// A message with city bits uses only the city match, which replaces
							// the outcome of the flag-1 checks above.
							if ((flagsHere & 0x1800000) != 0)
							{
								ok = (flagsHere & getCityMask()) != 0;
							}
							if (ok)
							{
								ok = findMatchingMessage(unitId, i) != -1;
							}
							if (ok)
							{
								byte playerLine=currentLines[0];
								// 0x4000 requires the unit to be the player's line character, and
								// 0x8000 requires the unit to be on the player's line.
								if ((flagsHere & 0x4000) != 0)
								{
									if (playerLine != -1)
									{
										ok = routeCharacters[playerLine] == unitId;
									}
									else
									{
										ok = false;
									}
								}
								if (ok && (flagsHere & 0x8000) != 0)
								{
									if (playerLine != -1)
									{
										ok = currentLines[unitId] == playerLine;
									}
									else
									{
										ok = false;
									}
								}
							}
							if (ok)
							{
								int specialCode=GameLogic.saveData.currentLayer;
								int side=getCharacterSide(unitId);
								// 0x30000 requires unit flag 2, 0x10000 alone requires no layer
								// and a nonzero side, and 0x20000 alone requires the unit's side
								// to equal the current layer.
								if ((flagsHere & 0x30000) == 0x30000)
								{
									ok = hasCharacterFlag(unitId, 2);
								}
								else if ((flagsHere & 0x10000) != 0)
								{
									ok = (specialCode == 0) && (side != 0);
								}
								else if ((flagsHere & 0x20000) != 0)
								{
									ok = specialCode != 0 && side == specialCode;
								}
							}
							if (ok)
							{
								switch (i)
								{
									case 49:
										ok = AnimationUtil.indexOfByte(12, characterStates) == -1;
										break;
									case 58:
									{
										Entity leader=MatchController.getLeader();
										// Manhattan distance from the leader must exceed 262144 <<
										// 2, which is 1048576.
										ok = Math.abs(unit.getX() - leader.getX())
												+ Math.abs(unit.getY() - leader.getY()) > 262144 << 2;
										break;
									}
									case 61:
										ok = AnimationUtil.indexOfFlaggedShort(2, characterFlags) == -1;
										break;
									case 62:
										ok = characterStates[unitId] != 12;
										break;
									case 63:
										ok = currentStops[0] < stopDayMasks[currentLines[0]].length - 1;
										break;
									case 106:
										// Messages 106 and 107 need at least two levels in skill 0
										// or 1 and an active unit.
										ok = skillXp[0] >= 2 * 65536 && characterStates[unitId] > 0;
										break;
									case 107:
										ok = skillXp[1] >= 2 * 65536 && characterStates[unitId] > 0;
										break;
								}
							}
							if (ok)
							{
								GameLogic.appendItem(targets, messageIds[i]);
								GameLogic.appendItem(targetIndexes, i);
							}
						}
					}
				}
			}
		}
		else
		{
			Unit leaderUnit=MatchController.getLeader();
			short[] messageIds=this.messageIds;
			int[] messageFlags=this.messageFlags;
			int title=entity.getNameId();
			GameLogic.initMenu(targets, title);
			GameLogic.initMenu(targetIndexes, title);
			int entityType=entity.getTypeId();
			int count=GameLogic.saveData.copyLinks(entityType, linkedMessages);
			int tileFlags;
			if (((tileFlags = GameLogic.saveData.tileFlags[entityType]) & 0x2000000) != 0)
			{
				if (entity.hasStateFlag(256))
				{
					GameLogic.appendItem(targets, messageIds[74]);
					GameLogic.appendItem(targetIndexes, 74);
				}
			}
			if ((tileFlags & 0x4000000) != 0)
			{
				if (entity.hasStateFlag(512))
				{
					GameLogic.appendItem(targets, messageIds[73]);
					GameLogic.appendItem(targetIndexes, 73);
				}
			}
			for (int k=0; k < count; k++)
			{
				short message=linkedMessages[k];
				int flagsHere;
				// Only messages without bit 1 apply to entities; bit 1 marks unit talk. The nested
				// tests require or forbid entity state flags and route, layer and city conditions
				// according to the message flags.
				if (((flagsHere = messageFlags[message]) & 1) == 0)
				{
					if (((flagsHere & 0x20) == 0 || entity.hasStateFlag(64))
							&& ((flagsHere & 0x40) == 0 || !entity.hasStateFlag(64)))
					{
						if (((flagsHere & 0x80) == 0 || entity.isIdle())
								&& ((flagsHere & 0x100) == 0 || entity.isReady()))
						{
							if (((flagsHere & 0x200) == 0 || !entity.hasStateFlag(256))
									&& ((flagsHere & 0x400) == 0 || !entity.hasStateFlag(512)))
							{
								if (((flagsHere & 0x1000) == 0 || isOnRoute(entity, 0))
										&& ((flagsHere & 0x2000) == 0 || isBoardable(entity)))
								{
									if (((flagsHere & 0x800) == 0 || !isOnRoute(entity, 0))
											&& ((flagsHere & 0x20000) == 0
											|| GameLogic.saveData.currentLayer == 0))
									{
										if (((flagsHere & 0x10000) == 0
												|| GameLogic.saveData.currentLayer != 0))
										{
											if ((flagsHere & 0x1800000) == 0
													|| (flagsHere & getCityMask()) != 0)
											{
												if (message != 87 || !entity.hasStateFlag(16384))
												{
													if (message != 88 || !entity.hasStateFlag(32768))
													{
														// Messages 104 and 105 are hidden when skill 0 or 1
														// holds exactly five levels of XP.
														if (message != 104
																|| skillXp[0] != 5 * 65536)
														{
															if (message != 105
																	|| skillXp[1] != 5 * 65536)
															{
																// Message 103 needs the player without flag 1 and a
																// nonzero layer, since && binds tighter than ||.
																if (message != 103 || !this
																		.hasCharacterFlag(0, 1)
																		&& GameLogic.saveData.currentLayer != 0)
																{
																	// Message 102 is skipped when the leader's cell
																	// occupancy has bit 0x10.
																	if (message == 102)
																	{
																		int cellX=Geometry.toCell(
																				leaderUnit.getX());
																		int cellY=Geometry.toCellAlt(
																				leaderUnit.getY());
																		if ((GameLogic.saveData
																						.getOccupancy(cellX,
																								cellY)
																				& 0x10)
																				!= 0)
																		{
																			continue;
																		}
																	}
																	GameLogic.appendItem(targets,
																			messageIds[message]);
																	GameLogic.appendItem(
																			targetIndexes,
																			message);
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			Entity reserved;
			// Tile flag 4096 adds message 70 unless the leader has reserved this entity; in
			// gameMode 2 it is always added.
			if ((tileFlags & 4096) != 0)
			{
				if ((reserved = leaderUnit.reservedTarget) == null || (reserved != null && !reserved
						.equals(entity)) || MatchController.gameMode == 2)
				{
					GameLogic.appendItem(targets, messageIds[70]);
					GameLogic.appendItem(targetIndexes, 70);
				}
			}
			if (targets[0] == 0)
			{
				GameLogic.appendItem(targets, 41);
				GameLogic.appendItem(targetIndexes, -4);
			}
		}
	}

	/**
	 * subcommands[0] is the entry count, subcommands[1] the title, and entries start at index 5.
	 * Entries whose group, other than 434, is shared with another listed entry collapse into one
	 * group entry with index -2. For example, A and B in group 7 with C in group 434 give group 7
	 * once, then C.
	 */
	public final void collectSubcommands(short[] targets, short[] targetIndexes,
			short[] subcommands)
	{
		GameLogic.initMenu(targets, subcommands[1]);
		GameLogic.initMenu(targetIndexes, 434);
		short[] messageIds=this.messageIds;
		short[] groups=messageGroups;
		short count=subcommands[0];
		for (int k=0; k < count; k++)
		{
			short source=subcommands[k + 5];
			short group;
			if ((group = groups[source]) != 434)
			{
				int same=0;
				short listCount=subcommands[0];
				for (int m=0; m < listCount; m++)
				{
					if (groups[subcommands[m + 5]] == group)
					{
						same++;
					}
				}
				if (same >= 2)
				{
					if (!GameLogic.containsItem(targets, group))
					{
						GameLogic.appendItem(targets, group);
						GameLogic.appendItem(targetIndexes, -2);
					}
					continue;
				}
			}
			GameLogic.appendItem(targets, messageIds[source]);
			GameLogic.appendItem(targetIndexes, source);
		}
	}

	/**
	 * Lists only entries whose group equals group, the same entries collectSubcommands collapses
	 * under that group.
	 */
	public final void collectByCondition(short[] targets, short[] targetIndexes,
			short[] subcommands, int group)
	{
		GameLogic.initMenu(targets, group);
		GameLogic.initMenu(targetIndexes, group);
		short[] messageIds=this.messageIds;
		short[] groups=messageGroups;
		short count=subcommands[0];
		for (int k=0; k < count; k++)
		{
			short source=subcommands[k + 5];
			if (groups[source] == group)
			{
				GameLogic.appendItem(targets, messageIds[source]);
				GameLogic.appendItem(targetIndexes, source);
			}
		}
	}

	/**
	 * Lists active characters from index 1 whose side differs from the current layer, each paired
	 * with the message index.
	 */
	public final void collectCharacterCommands(short[] targets, short[] targetIndexes, int message)
	{
		short command=messageIds[message];
		GameLogic.initMenu(targets, command);
		GameLogic.initMenu(targetIndexes, command);
		for (int k=1; k < characterCount; k++)
		{
			if (characterStates[k] != 0 && getCharacterSide(k) != GameLogic.saveData.currentLayer)
			{
				GameLogic.appendItem(targets, characterIds[k]);
				GameLogic.appendItem(targetIndexes, message);
			}
		}
	}

	/**
	 * Index of the largest positive affinity, with ties going to the lower index; when every value
	 * is 0 it returns 3.
	 */
	private int getMaxAffinityIndex(int index)
	{
		int[] affinities;
		int length=(affinities = characterAffinities[index]).length;
		int best=3;
		int bestValue=0;
		for (int k=0; k < length; k++)
		{
			if (affinities[k] > bestValue)
			{
				bestValue = affinities[k];
				best = k;
			}
		}
		return best;
	}

	/**
	 * Scans rows from last to first, so later rows take priority, and returns the first row that
	 * passes. A row needs its type to equal the top affinity index, its value's schedule to be
	 * held, and its mask to include bit state + 1; for state 2 that is 8. Action bit 1 needs the
	 * message 2 times in the last 4, bit 4 needs 6 in 10, and bit 2 alone needs 3 in 6. Bits 0x10
	 * or 0x40 need one level in skill 0 or 1, or three levels with 0x100.
	 */
	private int findMatchingMessage(int character, int message)
	{
		int maxAffinity=getMaxAffinityIndex(character);
		int characterBit=1 << characterStates[character] + 1;
		byte[] types=messageConditionTypes[message];
		byte[] values=messageConditionValues[message];
		int[] masks=messageConditionMasks[message];
		short[] actions=messageActions[message];
		for (int k=types.length - 1; k >= 0; k--)
		{
			byte type;
			if ((type = types[k]) != -1 && type != maxAffinity)
			{
				continue;
			}
			byte value;
			if ((value = values[k]) != -1 && findSchedule(character, value) == -1)
			{
				continue;
			}
			int mask;
			if ((mask = masks[k]) != 0 && (mask & characterBit) == 0)
			{
				continue;
			}
			short flags;
			if (((flags = actions[k]) & 7) != 0)
			{
				// The message must appear often enough in the character's recent history
				int needed=3;
				int window=6;
				if ((flags & 1) != 0)
				{
					needed = 2;
					window = 4;
				}
				else if ((flags & 4) != 0)
				{
					needed = 6;
					window = 10;
				}
				short[] historyList=characterHistories[character];
				int seen=0;
				int idx=0;
				int found;
				while (true)
				{
					if (idx >= window)
					{
						found = 0;
						break;
					}
					if (historyList[idx] == message && ++seen >= needed)
					{
						found = 1;
						break;
					}
					idx++;
				}
				if (found == 0)
				{
					continue;
				}
			}
			int limitIndex=-1;
			if ((flags & 0x10) != 0)
			{
				limitIndex = 0;
			}
			if ((flags & 0x40) != 0)
			{
				limitIndex = 1;
			}
			if (limitIndex != -1)
			{
				int limit=65536;
				if ((flags & 0x100) != 0)
				{
					limit = (3 * 65536);
				}
				if (skillXp[limitIndex] < limit)
				{
					continue;
				}
			}
			byte line;
			byte stop;
			// Bits 0x600 need effect 4 ready when 0x400 is set and effect 1 otherwise. Message 63
			// with bit 8 and without 0x800 also needs the player able to act at the next stop.
			if ((((flags & 0x600) == 0)
					|| (((flags & 0x400) != 0) ? isNpcReady(4) : isNpcReady(1)))
					&& (message != 63 || ((flags & 0x8) == 0) || ((flags & 0x800) != 0)
					|| ((line = currentLines[0]) != -1
					&& (stop = currentStops[0]) < routeStops[line].length - 1
					&& canPerformAction(line, stop + 1))))
			{
				return k;
			}
		}
		return -1;
	}

	/**
	 * Type 0 is available when the matching row lacks bit 0x800; other types always are.
	 */
	public final boolean isMessageAvailable(int type, int character, int message)
	{
		if (type == 0)
		{
			int index=findMatchingMessage(character, message);
			if ((messageActions[message][index] & 0x800) == 0)
			{
				return true;
			}
			return false;
		}
		return true;
	}

	public final int getCharacterCount()
	{
		return characterCount;
	}

	public final int getCharacterId(int index)
	{
		return characterIds[index];
	}

	public final int getCharacterSpeed(int index)
	{
		return characterSpeeds[index];
	}

	public final int getCharacterType(int index)
	{
		return characterTypes[index];
	}

	/**
	 * -1 reads the player's stats.
	 */
	public final int getCharacterStat(int index, int stat)
	{
		if (index == -1)
		{
			index = 0;
		}
		return characterStats[index][stat];
	}

	/**
	 * Character flag 2 reports side 0 whatever the loaded side.
	 */
	public final int getCharacterSide(int index)
	{
		if (hasCharacterFlag(index, 2))
		{
			return 0;
		}
		return characterSides[index];
	}

	public final int getCurrentLine(int index)
	{
		return currentLines[index];
	}

	public final int getCurrentStop(int index)
	{
		return currentStops[index];
	}

	public final void setPlayerStat(int stat, int value)
	{
		characterStats[0][stat] = (byte) value;
	}

	public final boolean hasCharacterAttribute(int index, int attribute)
	{
		if ((characterAttributes[index]&attribute)!=0)
		{
			return true;
		}
		return false;
	}

	public final int findSchedule(int character, int code)
	{
		return AnimationUtil.indexOfByte(code, characterSchedules[character]);
	}

	/**
	 * Completed means the schedule is held and its progress has reached 3.
	 */
	public final boolean isScheduleCompleted(int character, int code)
	{
		int slot;
		if ((slot = findSchedule(character, code)) != -1)
		{
			if (characterScheduleProgress[character][slot] >= 3)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Raises progress up to 3 and returns true only on the call that reaches 3. That call shows
	 * speech naming commandIds[code], fires event 12, and runs onCharacterAlerted when the state
	 * has flag 1.
	 */
	public final boolean progressSchedule(int character, int code)
	{
		byte[] progress=characterScheduleProgress[character];
		int slot;
		if ((slot = findSchedule(character, code)) != -1 && progress[slot] < 3)
		{
			progress[slot]++;
			if (progress[slot] == 3)
			{
				AnimationUtil.applyFunction(-12, 225, characterIds[character], commandIds[code]);
				MatchController.showSpeech(-12, -1);
				triggerEvent(12);
				byte state=characterStates[character];
				if((sceneFlags[state]&1)!= 0)
				{
					onCharacterAlerted(character);
				}
				return true;
			}
		}
		return false;
	}

	public final int getScheduleLength(int character)
	{
		return characterSchedules[character].length;
	}

	public final int getScheduleEntry(int character, int slot)
	{
		return characterSchedules[character][slot];
	}

	/**
	 * Player schedule slots not holding -1, that is, slots in use.
	 */
	public final int countFreeSchedule()
	{
		byte[] entries;
		return (entries = characterSchedules[0]).length - AnimationUtil.countByte(-1, entries);
	}

	/**
	 * Does nothing when the code is already held. Otherwise it first clears the code named by
	 * commandKeys[code] and then fills the first free slot; with all five slots full, nothing is
	 * added.
	 */
	public final void setScheduleEntry(int code)
	{
		if (findSchedule(0, code) == -1)
		{
			short commandKey;
			if ((commandKey = commandKeys[code]) != -1)
			{
				clearSchedule(commandKey);
			}
			int slot;
			if ((slot = findSchedule(0, -1)) != -1)
			{
				characterSchedules[0][slot] = (byte) code;
			}
		}
	}

	public final void clearSchedule(int code)
	{
		int slot;
		if ((slot = findSchedule(0, code)) != -1)
		{
			characterSchedules[0][slot] = -1;
		}
	}

	/**
	 * Search starts at index 1, so the player is never returned.
	 */
	public final int findCharacterByCode(int code)
	{
		return AnimationUtil.indexOfShortFrom(code, characterIds, 1);
	}

	/**
	 * True for a character in a state with flag 1 whose stop status is 8 without the 0x10 window
	 * bit.
	 */
	public final boolean canTalkTo(int index)
	{
		byte state=characterStates[index];
		if ((sceneFlags[state] & 1) != 0)
		{
			if ((getStopStatus(index) & 0x10) == 0)
			{
				if ((getStopStatus(index) & 0x8) != 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The clock moves even during busy time, and everything else waits for busyTicks to reach 0.
	 * The countdown at the end means a busy period lasts its ticks of elapsed time.
	 */
	public final void tick(int elapsed)
	{
		advanceClock(elapsed);
		if (!hasBusyTicks())
		{
			tickCounter += elapsed;
			if (tickCounter > 500)
			{
				tickCounter = 0;
				int[] rates=statRates;
				int[] totals=npcStatTotals;
				int[] decay=statDecay;
				for (int k=0; k < itemTypeCount; k++)
				{
					// Every 500 ms, each stat moves by half of its rate times the
					// equipped-effect total plus the pending decay, and the decay is then cleared.
					// The totals start at 65536, a neutral factor of 1.0, in resetGame.
					addItemStat(k,
							(AnimationUtil.mulFixed(totals[k],
									rates[k]) + decay[k]) >> 1);
				}
				AnimationUtil.fill(statDecay, 0);
			}
			short[] equipped=equippedIds;
			int[] equippedTime=equippedTimers;
			byte[] types=npcTypes;
			int[] durations=npcDurations;
			byte[] groups=npcGroups;
			int slot=0;
			// Walks the six equipment slots. A slot is dropped when it is not permanent (type bit
			// 2) and its requirements fail. After duration * 1000 ms, an effect either chains into
			// its group or ends, and npcs 2, 5 and 10 end the scan early with an action. Once all
			// slots are checked and the match state is not 9, at most one ready, unequipped npc
			// without type bit 8 is equipped per tick. Each pass ends at the break at the bottom.
			while (true)
			{
				if (slot < 6)
				{
					short npc;
					if ((npc = equipped[slot]) == -1)
					{
						slot++;
						continue;
					}
					if ((types[npc] & 2) == 0 && !isNpcReady(npc))
					{
						unequipItemType(npc);
						slot++;
						continue;
					}
					int limit=durations[npc] * 1000;
					equippedTime[slot] += elapsed;
					if (equippedTime[slot] <= limit)
					{
						slot++;
						continue;
					}
					// The timer is held at the limit, so the slot stays expired on later ticks
					// until it changes.
					equippedTime[slot] = limit;
					if (groups[npc] != -1)
					{
						// The group effect takes over the same slot.
						setEquipped(slot, groups[npc]);
						slot++;
						continue;
					}
					if (!isNpcReady(npc))
					{
						unequipItemType(npc);
						slot++;
						continue;
					}
					// An expired effect with its own action ends the scan of the slots
					switch (npc)
					{
						case 2:
							AnimationUtil.applyBinary(-11, 577, AnimationUtil.playerName());
							MatchController.showMessage(-11);
							busyTicks = 2500;
							break;
						case 5:
							MatchController.cancelTarget();
							busyTicks = 2500;
							// Effect 5 turns into effect 4 in the same slot.
							setEquipped(slot, 4);
							break;
						case 10:
							addItemStat(2, 50 * 65536);
							unequipItemType(npc);
							if (!MatchController.isOnTownMap())
							{
								if (!MatchController.leader.isEngaged())
								{
									MatchController.leader.cancelOrder();
								}
								MatchController.leader.queueCommand(4, null);
							}
							else
							{
								GameLogic.profile.addItemStat(3, -100 * 65536);
							}
							busyTicks = 2500;
							break;
						default:
							slot++;
							continue;
					}
				}
				else if (MatchController.state != 9)
				{
					int npcTotal=npcCount;
					for (int k=0; k < npcTotal; k++)
					{
						if ((types[k] & 8) == 0)
						{
							// Equips the first eligible effect only, and the busy period starts
							// even when no slot is free.
							if (isNpcReady(k))
							{
								if (findEquippedSlot(k) == -1)
								{
									int freeSlot;
									if ((freeSlot = AnimationUtil.indexOfShort(-1, equippedIds)) != -1)
									{
										setEquipped(freeSlot, k);
									}
									busyTicks = 2500;
									break;
								}
							}
						}
					}
				}
				if (focusTicks < 1000)
				{
					// This timer advances by MatchController.getElapsed rather than by the elapsed
					// argument.
					focusTicks += MatchController.getElapsed();
					if (focusTicks >= 1000)
					{
						focusCharacter = -1;
					}
				}
				idleTicks += elapsed;
				if (idleTicks > 3000)
				{
					idleTicks = 0;
				}
				int characterTotal=characterCount;
				for (int k=1; k < characterTotal; k++)
				{
					// Each non-player character's transitions are checked every processed tick. On
					// the tick idleTicks wraps to 0, every affinity also loses 5 units, and the
					// focused character shows speech when its top index changes.
					checkCharacterConditions(k);
					if (idleTicks == 0)
					{
						int oldMax=getMaxAffinityIndex(k);
						int decayAmount=5 * 65536;
						int[] affinities=characterAffinities[k];
						for (int m=0; m < affinities.length; m++)
						{
							affinities[m] -= decayAmount;
							if (affinities[m] < 0)
							{
								affinities[m] = 0;
							}
						}
						int newMax=getMaxAffinityIndex(k);
						if (focusCharacter == k
								&& focusTicks < 1000 && oldMax != newMax)
						{
							AnimationUtil.storeExpression(-12, barIds[newMax],
									characterIds[k]);
							MatchController.showSpeech(-12, -1);
						}
					}
				}
				queueTimer += elapsed;
				if (queuedGoal != -1)
				{
					// A goal offered for more than 240 s expires. With none offered, a new pick
					// comes after 120 s, or after 5 s following resetGame's 115000 start.
					if (queueTimer > 240 * 1000)
					{
						MatchController.onGoalExpired(queuedGoal);
						queuedGoal = -1;
						queueTimer = 0;
					}
				}
				else if (queueTimer > 120 * 1000)
				{
					int length=eventFlags.length;
					int chosen=-1;
					int useRandom=1;
					int[] candidates=null;
					switch (cityIndex)
					{
						case 0:
							candidates = new int[]
							{
								0, 7, 10
							};
							break;
						case 1:
							candidates = new int[]
							{
								1, 6, 2
							};
							break;
					}
					// City candidates are tried first in listed order. Failing that, up to length
					// random draws look for an event that is not done, not queued and without flag
					// 2. Events 3, 14, 20 and 25 also have their own gates.
					if (candidates != null)
					{
						for (int k=0; k < candidates.length; k++)
						{
							if (!AnimationUtil.isGoalDone(candidates[k])
									&& findQueueSlot(candidates[k]) == -1)
							{
								chosen = candidates[k];
								useRandom = 0;
								break;
							}
						}
					}
					if (useRandom != 0)
					{
						for (int k=0; k < length; k++)
						{
							int randomCode;
							if (!AnimationUtil.isGoalDone(randomCode = GameLogic
									.randomRange(0, length - 1))
									&& findQueueSlot(randomCode) == -1
									&& (eventFlags[randomCode] & 2) == 0)
							{
								boolean allowed;
								switch (randomCode)
								{
									case 3:
										allowed = GameLogic.saveData.hasAnimatedSprite();
										break;
									case 14:
										if (currentLines[0] != -1)
										{
											allowed = currentStops[0]
													< routeStops[currentLines[0]].length - 1;
										}
										else
										{
											allowed = false;
										}
										break;
									case 18:
										AnimationUtil.tickCounter = 0;
										allowed = true;
										break;
									case 20:
										allowed = currentLines[0] == 0
												&& skillXp[0] < 5 * 65536;
										break;
									case 25:
										allowed = currentLines[0] == 1
												&& skillXp[1] < 5 * 65536;
										break;
									default:
										allowed = true;
										break;
								}
								if (allowed)
								{
									chosen = randomCode;
									break;
								}
							}
						}
					}
					// A failed pick stores -1 and still calls offerGoal, and the timer restarts
					// either way.
					if (chosen != -1)
					{
						AnimationUtil.markGoalFound(chosen);
					}
					queuedGoal = (byte) chosen;
					queueTimer = 0;
					MatchController.offerGoal();
				}
				break;
			}
		}
		if (hasBusyTicks())
		{
			busyTicks = Math.max(busyTicks - elapsed, 0);
		}
	}

	/**
	 * Clears per-encounter data: busy, focus, pending decay, flag 1, and every non-player
	 * character's affinities and history. Scene states and timers are left as they are.
	 */
	public final void resetState()
	{
		busy = false;
		setFocusCharacter(-1);
		AnimationUtil.fill(statDecay, 0);
		for (int k=1; k < characterCount; k++)
		{
			clearCharacterFlag(k, 1);
			AnimationUtil.fill(characterAffinities[k], 0);
			AnimationUtil.fill(characterHistories[k], -1);
		}
		clearCharacterFlag(0, 1);
		busyTicks = 2500;
	}

	public final void resetBusyTicks()
	{
		busyTicks = 2500;
	}

	public final boolean hasBusyTicks()
	{
		if(busyTicks!=0)
		{
			return true;
		}
		return false;
	}

	public final void completeTask()
	{
		int length=eventIds.length;
		int cityCategory=getCityCategory();
		for (int k=0; k < length; k++)
		{
			if ((eventFlags[k] & cityCategory) != 0)
			{
				AnimationUtil.markGoalFound(k);
			}
		}
		int skill=-1;
		int item=0;
		switch (cityIndex)
		{
			case 0:
			{
				skill = 0;
				item = 0;
				break;
			}
			case 1:
			{
				skill = 1;
				item = 7;
				break;
			}
		}
		if (skill > -1)
		{
			skillXp[skill] = 65536;
			addItemCount(item, 1);
		}
		markEquipped(25);
	}

	public final void rememberEvent(int city, int code, int value)
	{
		if (MatchController.gameMode == 1)
		{
			city = GameLogic.currentState;
		}
		else if (MatchController.gameMode == 2)
		{
			city = 41;
		}
		int slot;
		int key;
		if ((slot = AnimationUtil.indexOfShort(key = city << 8 | code, recentKeys)) != -1 && value == 0)
		{
			forgetEvent(city,code);
		}
		else
		{
			if (slot == -1)
			{
				slot = AnimationUtil.indexOfShort(-1, recentKeys);
			}
			recentKeys[slot] = (short) key;
			recentValues[slot] = value;
			recentTimes[slot] = totalMinutes;
		}
	}

	public final int getRecentValue(int city, int code)
	{
		if (MatchController.gameMode == 1)
		{
			city = GameLogic.currentState;
		}
		else if (MatchController.gameMode == 2)
		{
			city = 41;
		}
		int slot;
		if ((slot = AnimationUtil.indexOfShort(city << 8 | code, recentKeys)) == -1)
		{
			return 0;
		}
		return recentValues[slot];
	}
	
	public final void forgetEvent(int city, int code)
	{
		if (MatchController.gameMode == 1)
		{
			city = GameLogic.currentState;
		}
		else if (MatchController.gameMode == 2)
		{
			city = 41;
		}
		int slot;
		if ((slot = AnimationUtil.indexOfShort(city << 8 | code, recentKeys)) != -1)
		{
			recentKeys[slot] = -1;
			recentValues[slot] = 0;
			recentTimes[slot] = 0;
		}
	}

	public final void useMedicine()
	{
		byte city=currentLines[0];
		short item=-1;
		if ((getCurrentDayMask() & 0x20) == 0)
		{
			MatchController.showStatus(5);
		}
		else
		{
			int roll=GameLogic.randomPercent();
			if (roll < medicineLimits[city])
			{
				if (addItemCount(medicineIds[city], 1) > 0)
				{
					item = medicineIds[city];
				}
				else
				{
					item = -1;
				}
			}
			else if (roll < medicineLimits[city] + tonicLimits[city])
			{
				if (addItemCount(tonicIds[city], 1) > 0)
				{
					item = tonicIds[city];
				}
				else
				{
					item = -1;
				}
			}
			if (item != -1)
			{
				AnimationUtil.storeExpression(-11, 670, GameLogic.saveData.spriteX[item]);
				MatchController.showNews(-11, 671, 7);
			}
			else
			{
				MatchController.showStatus(5);
			}
		}
	}

	/**
	 * Arrays are allocated only on the first call and refilled later, so their sizes come from the
	 * tables loaded at construction. skillProgress is reallocated on every call. Affinities are
	 * not cleared here; resetState does that.
	 */
	public final void resetGame()
	{
		totalMinutes = 840;
		gold = 700;
		totalSpent = 0;
		moodLevel = 0;
		healthLevel = 0;
		reputation = 0;
		experience = 0;
		busy = false;
		if (itemCounts == null)
		{
			itemCounts = new byte[GameLogic.saveData.spriteX.length];
		}
		AnimationUtil.fill(itemCounts, 0);
		int length=skillIds.length;
		if (skillXp == null)
		{
			skillXp = new int[length];
		}
		AnimationUtil.fill(skillXp, 0);
		skillProgress = new int[length][2];
		for (int k=0; k < skillProgress.length; k++)
		{
			AnimationUtil.fill(skillProgress[k], 0);
		}
		currentLines[0] = -1;
		currentStops[0] = 0;
		lastDayIndex = -1;
		actionCount = 0;
		failureCount = 0;
		if (boardedStops == null)
		{
			boardedStops = new byte[lineIds.length];
		}
		AnimationUtil.fill(boardedStops, 0);
		cityIndex = -1;
		// The player's schedule is filled with -1 first and replaced by five empty slots when its
		// loaded length differs.
		AnimationUtil.fill(characterSchedules[0], -1);
		queuedGoal = -1;
		// 115000 ms here means the first goal offer comes 5 s into processed ticks.
		queueTimer = 60 * 1000 + 55 * 1000;
		if (queueSlots == null)
		{
			queueSlots = new byte[4];
			visitTimes = new int[10];
			lastVisitTimes = new int[10];
		}
		AnimationUtil.fill(queueSlots, -1);
		unlockedFlags = 0;
		allGoalsMet = false;
		bossDefeated = false;
		AnimationUtil.fill(visitTimes, -1);
		AnimationUtil.fill(lastVisitTimes, -1);
		ownedFlags = 0;
		if (statValues == null)
		{
			statValues = new int[itemTypeCount];
			statRates = new int[itemTypeCount];
			statDecay = new int[itemTypeCount];
			npcStatTotals = new int[itemTypeCount];
		}
		System.arraycopy(itemInitialValues, 0, statValues, 0, itemTypeCount);
		System.arraycopy(itemRates, 0, statRates, 0, itemTypeCount);
		AnimationUtil.fill(statDecay, 0);
		// 65536 is a neutral factor of 1.0 for every stat rate.
		AnimationUtil.fill(npcStatTotals, 65536);
		tickCounter = 0;
		if (equippedIds == null)
		{
			equippedIds = new short[6];
			equippedTimers = new int[6];
		}
		AnimationUtil.fill(equippedIds, -1);
		AnimationUtil.fill(equippedTimers, 0);
		if (displayStats == null)
		{
			displayStats = new int[4];
		}
		AnimationUtil.fill(displayStats, 25 * 65536);
		if (characterSchedules[0].length != 5)
		{
			characterSchedules[0] = new byte[5];
			AnimationUtil.fill(characterSchedules[0], -1);
		}
		int characterTotal=this.characterCount;
		if (characterStates == null)
		{
			byte[] states=new byte[characterTotal];
			short[] flags=new short[characterTotal];
			int[][] timers=new int[characterTotal][];
			int[][] affinities=new int[characterTotal][];
			short[][] histories=new short[characterTotal][];
			byte[][] scheduleProgress=new byte[characterTotal][];
			for (int k=1; k < characterTotal; k++)
			{
				// Timers follow interactionSlots, affinities follow barIds, history holds 10
				// entries and progress follows each character's schedule length.
				timers[k] = new int[interactionSlots];
				affinities[k] = new int[barIds.length];
				histories[k] = new short[10];
				scheduleProgress[k] = new byte[characterSchedules[k].length];
			}
			characterStates = states;
			characterFlags = flags;
			characterTimers = timers;
			characterAffinities = affinities;
			characterHistories = histories;
			characterScheduleProgress = scheduleProgress;
		}
		for (int k=1; k < characterTotal; k++)
		{
			characterStates[k] = 0;
			characterFlags[k] = 0;
			AnimationUtil.fill(characterTimers[k], 0);
			AnimationUtil.fill(characterHistories[k], -1);
			AnimationUtil.fill(characterScheduleProgress[k], 0);
		}
		idleTicks = 0;
		focusCharacter = -1;
		focusTicks = 0;
		if (recentKeys == null)
		{
			recentKeys = new short[100];
			recentValues = new int[100];
			recentTimes = new int[100];
		}
		AnimationUtil.fill(recentKeys, -1);
		AnimationUtil.fill(recentValues, 0);
		AnimationUtil.fill(recentTimes, 0);
		AnimationUtil.fill(characterStats[0], 0);
		gameOver = false;
		totalSpent = 0;
		moodLevel = 0;
		healthLevel = 0;
		reputation = 0;
		experience = 0;
		// MatchController's two counters are reset here and saved with this state.
		MatchController.resourceCount = 0;
		MatchController.manaCount = 0;
	}

	/**
	 * Reads the same fields in the same order and widths that writeState writes, so the two
	 * methods must change together. Array lengths come from the loaded tables, so a save reads
	 * correctly only with tables of the same sizes.
	 */
	public final void readState(DataInputStream is) throws IOException
	{
		for (int k=0; k < 10; k++)
		{
			characterStats[0][k] = is.readByte();
		}
		byte[] schedule=this.characterSchedules[0];
		for (int k=0; k < 5; k++)
		{
			schedule[k] = is.readByte();
		}
		millisAccumulator = is.readInt();
		totalMinutes = is.readInt();
		gold = is.readInt();
		totalSpent = is.readInt();
		moodLevel = is.readInt();
		healthLevel = is.readInt();
		reputation = is.readInt();
		experience = is.readInt();
		for (int k=0; k < itemCounts.length; k++)
		{
			itemCounts[k] = is.readByte();
		}
		for (int k=0; k < skillXp.length; k++)
		{
			skillXp[k] = is.readInt();
		}
		currentLines[0] = is.readByte();
		currentStops[0] = is.readByte();
		lastDayIndex = is.readByte();
		actionCount = is.readShort();
		failureCount = is.readShort();
		for (int k=0; k < boardedStops.length; k++)
		{
			boardedStops[k] = is.readByte();
		}
		cityIndex = is.readByte();
		queuedGoal = is.readByte();
		queueTimer = is.readInt();
		for (int k=0; k < queueSlots.length; k++)
		{
			queueSlots[k] = is.readByte();
		}
		unlockedFlags = is.readInt();
		allGoalsMet = is.readBoolean();
		bossDefeated = is.readBoolean();
		for (int k=0; k < visitTimes.length; k++)
		{
			visitTimes[k] = is.readInt();
		}
		for (int k=0; k < lastVisitTimes.length; k++)
		{
			lastVisitTimes[k] = is.readInt();
		}
		ownedFlags = is.readInt();
		for (int k=0; k < statValues.length; k++)
		{
			statValues[k] = is.readInt();
		}
		for (int k=0; k < 6; k++)
		{
			equippedIds[k] = is.readShort();
			equippedTimers[k] = is.readInt();
		}
		// The face is rebuilt from the restored slots before the character data is read.
		updateFace();
		int characterTotal=this.characterCount;
		for (int k=1; k < characterTotal; k++)
		{
			characterStates[k] = is.readByte();
			characterFlags[k] = is.readShort();
			int[] timers=characterTimers[k];
			for (int m=0; m < timers.length; m++)
			{
				timers[m] = is.readInt();
			}
			byte[] progress=characterScheduleProgress[k];
			for (int m=0; m < progress.length; m++)
			{
				progress[m] = is.readByte();
			}
		}
		for (int k=0; k < 100; k++)
		{
			recentKeys[k] = is.readShort();
			recentValues[k] = is.readInt();
			recentTimes[k] = is.readInt();
		}
		this.gameOver = is.readBoolean();
		for (int k=0; k < skillProgress.length; k++)
		{
			for (int m=0; m < skillProgress[k].length; m++)
			{
				skillProgress[k][m] = is.readInt();
			}
		}
		AnimationUtil.tickCounter = is.readInt();
		AnimationUtil.frameCount = is.readInt();
		MatchController.resourceCount = is.readInt();
		MatchController.manaCount = is.readInt();
	}

	/**
	 * Writes the player's stats and schedule, then the clock, money and counters, items, skills,
	 * route, goals, visits, stats and slots. After those come each non-player character's state,
	 * flags, timers and progress, then the 100 remembered values, the game-over flag, skill
	 * progress, and the AnimationUtil and MatchController counters.
	 */
	public final void writeState(DataOutputStream os) throws IOException
	{
		for (int k=0; k < 10; k++)
		{
			os.writeByte(characterStats[0][k]);
		}
		byte[] schedule=characterSchedules[0];
		for (int k=0; k < 5; k++)
		{
			os.writeByte(schedule[k]);
		}
		os.writeInt(millisAccumulator);
		os.writeInt(totalMinutes);
		os.writeInt(gold);
		os.writeInt(totalSpent);
		os.writeInt(moodLevel);
		os.writeInt(healthLevel);
		os.writeInt(reputation);
		os.writeInt(experience);
		for (int k=0; k < itemCounts.length; k++)
		{
			os.writeByte(itemCounts[k]);
		}
		for (int k=0; k < skillXp.length; k++)
		{
			os.writeInt(skillXp[k]);
		}
		os.writeByte(currentLines[0]);
		os.writeByte(currentStops[0]);
		os.writeByte(lastDayIndex);
		os.writeShort(actionCount);
		os.writeShort(failureCount);
		for (int k=0; k < boardedStops.length; k++)
		{
			os.writeByte(boardedStops[k]);
		}
		os.writeByte(cityIndex);
		os.writeByte(queuedGoal);
		os.writeInt(queueTimer);
		for (int k=0; k < queueSlots.length; k++)
		{
			os.writeByte(queueSlots[k]);
		}
		os.writeInt(unlockedFlags);
		os.writeBoolean(allGoalsMet);
		os.writeBoolean(bossDefeated);
		for (int k=0; k < visitTimes.length; k++)
		{
			os.writeInt(visitTimes[k]);
		}
		for (int k=0; k < lastVisitTimes.length; k++)
		{
			os.writeInt(lastVisitTimes[k]);
		}
		os.writeInt(ownedFlags);
		for (int k=0; k < statValues.length; k++)
		{
			os.writeInt(statValues[k]);
		}
		for (int k=0; k < 6; k++)
		{
			os.writeShort(equippedIds[k]);
			os.writeInt(equippedTimers[k]);
		}
		int characterTotal=this.characterCount;
		for (int k=1; k < characterTotal; k++)
		{
			os.writeByte(characterStates[k]);
			os.writeShort(characterFlags[k]);
			int[] timers=characterTimers[k];
			for (int m=0; m < timers.length; m++)
			{
				os.writeInt(timers[m]);
			}
			byte[] progress=characterScheduleProgress[k];
			for (int m=0; m < progress.length; m++)
			{
				os.writeByte(progress[m]);
			}
		}
		for (int k=0; k < 100; k++)
		{
			os.writeShort(recentKeys[k]);
			os.writeInt(recentValues[k]);
			os.writeInt(recentTimes[k]);
		}
		os.writeBoolean(this.gameOver);
		for (int k=0; k < skillProgress.length; k++)
		{
			for (int m=0; m < skillProgress[k].length; m++)
			{
				os.writeInt(skillProgress[k][m]);
			}
		}
		os.writeInt(AnimationUtil.tickCounter);
		os.writeInt(AnimationUtil.frameCount);
		os.writeInt(MatchController.resourceCount);
		os.writeInt(MatchController.manaCount);
	}
}
