/*
 * Tracks one character's progress through a fixed table of stages and which stage fills each of
 * five slots, then draws the character from those choices. Points enter through accrue, which pays
 * down the current stage and calls seekNextStage to step past rows with no cost or no name;
 * isStageAvailable decides the latter and caches its answer in static storage. State travels two
 * ways: a binary stream through save and load, and Hashtable maps through exportState,
 * exportCounts and importState. mergeState and mergeTotals reconcile two instances. setSprites
 * must run before render or getWidth, and setTeam before accrue or getActiveStage while a stage
 * with progress left is current.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StageChain {

   /**
    * String ids read by getLabel, whose index must lie in 0..4.
    */
   private static final int[] labelIds = {
      55, 56, 53, 54, 57
   };
   // One bit per stage in stageTable.
   private static int[] flagBits;
   /**
    * Starts true and is only ever set false, by importState when the gender or an imported slot
    * stage fails its checks; render then draws nothing.
    */
   private boolean valid;
   private String name;
   private int gender;
   private String groupLabel;
   /**
    * score, accumulated and pending are summed by getTotal; pending grows through commitProgress
    * and is later dropped or folded into accumulated by importState or mergeTotals.
    */
   private int score;
   private int accumulated;
   private int pending;
   private boolean locked;
   /**
    * Row of stageTable being paid off, or -1 once every row has been passed. Row 0 is never
    * current, because seekNextStage increments before it tests.
    */
   private int currentStage;
   /**
    * Cost still owed before the current stage completes; seekNextStage seeds it with the costs of
    * every row it stepped over.
    */
   private int stageProgress;
   /**
    * getStageOffset's cached answer. seekNextStage zeroes it; importState and mergeState refill it
    * from computeOffset, and a value of 0 means it is recomputed on each call.
    */
   private int cachedOffset;
   /**
    * Stages completed since the last saveSelection or clearPending. save does not write it, so
    * load leaves it unchanged.
    */
   private int pendingCount;
   private int skinTone;
   /**
    * Static, so the first computed value is shared by every instance whatever its gender or skin
    * tone.
    */
   private static int cachedWidth;
   /**
    * Stage row chosen for each of slots 0..4, or -1 when no row maps to the slot.
    */
   private int[] selected;
   private Sprite[] sprites;
   /**
    * Snapshot compared by isSelectionChanged; stays null until saveSelection first runs.
    */
   private int[] savedSelection;
   private static final int[][] stageTable;
   /**
    * Only indexes 5..24 reach encodeExtras.
    */
   private int[] extras;
   private Attempts teamRecord;
   /**
    * phaseA, phaseB, phaseOffset and the jitters are drawn in the constructor and read only by
    * render when it draws layer 5.
    */
   private int phaseA;
   private int phaseB;
   private int phaseOffset;
   private int jitterX;
   private int jitterY;
   /**
    * Set by loadOffsets and cleared by resetOffsets; render adds them to the draw position before
    * any layer is placed.
    */
   private short shiftX;
   private short shiftY;
   /**
    * Maps Integer tags to Integer counts; it is replaced wholesale by load and merged into by
    * importState and mergeState.
    */
   private Hashtable counts;
   private int marker;
   /**
    * Indexed [layer][gender][skinTone] for render's parts 0, 3 and 5. Each inner array has two
    * entries, so skinTone must be 0 or 1.
    */
   private static final int[][][] frameTable;
   /**
    * Lazily built per stage row, one byte per column, although only the name column of the
    * caller's gender is used.
    */
   private static byte[][] validCache;


   public StageChain() {
      // With a null name, save's writeUTF would throw NullPointerException, which its IOException
      // handler does not catch, so callers give a name before saving.
      this((String)null, 0, true);
   }

   /**
    * The slot column is 4 for gender 0 and 8 otherwise. After the loop below, each slot holds
    * the lowest stage index that maps to it, or -1 if no stage maps to it.
    */
   public StageChain(String name, int gender, boolean locked) {
      this.valid = true;
      this.name = name;
      this.gender = gender;
      this.selected = new int[5];
      this.locked = locked;
      // With a non-negative nextRandom, phaseA falls in 1500..2999, phaseB in 200..2199,
      // phaseOffset is 0 or 2, and each jitter is 0 or 1.
      this.phaseA = CanvasUtil.nextRandom() % 1500 + 1500;
      this.phaseB = CanvasUtil.nextRandom() % 2000 + 200;
      this.phaseOffset = CanvasUtil.nextRandom() & 2;
      this.jitterX = CanvasUtil.nextRandom() & 1;
      this.jitterY = CanvasUtil.nextRandom() & 1;
      this.skinTone = 0;
      int slotColumn;
      // Example: for gender 0 the loop below reads column 4. Rows 0..4 hold slots 0..4 in turn, so
      // selected becomes {0, 1, 2, 3, 4}; column 8 gives the same result for gender 1.
      if(gender == 0) {
         slotColumn = 4;
      } else {
         slotColumn = 8;
      }

      int index;
      // Every slot starts at -1 so that the next loop can tell a slot that is still empty from a
      // slot already holding row 0.
      for(index = 0; index < this.selected.length; ++index) {
         this.selected[index] = -1;
      }

      // Each slot starts with the first stage that belongs to it.
      for(index = 0; index < stageTable.length; ++index) {
         int slot = stageTable[index][slotColumn];
         if(this.selected[slot] == -1) {
            this.selected[slot] = index;
         }
      }

      // currentStage is still 0 here, so the search for the first payable stage begins at row 1;
      // rows 1..5 cost 0 and are always skipped.
      this.seekNextStage();
      this.counts = new Hashtable();
      this.extras = new int[25];
      // counts must exist before save, exportCounts or incrementCount run, since those read it
      // without a null check.
      this.groupLabel = Resources.getString(220);
   }

   /**
    * Writes fields in exactly the order load reads them; a change to one side must be made to the
    * other, or every later field is misread.
    */
   public final void save(DataOutputStream out) {
      try {
         out.writeInt(this.gender);
         out.writeInt(this.score);
         out.writeInt(this.accumulated);
         out.writeInt(this.pending);
         out.writeBoolean(this.locked);
         out.writeInt(this.currentStage);
         out.writeInt(this.stageProgress);
         out.writeInt(this.cachedOffset);
         out.writeUTF(this.name);
         out.writeInt(this.skinTone);

         int index;
         for(index = 0; index < 5; ++index) {
            out.writeInt(this.selected[index]);
         }

         // The entry count is written first so that load knows how many key/value int pairs
         // follow; a null map is written as zero entries.
         if(this.counts != null) {
            out.writeInt(this.counts.size());
            Enumeration keys = this.counts.keys();

            while(keys.hasMoreElements()) {
               Integer key = (Integer)keys.nextElement();
               Integer value = (Integer)this.counts.get(key);
               out.writeInt(key.intValue());
               out.writeInt(value.intValue());
            }
         } else {
            out.writeInt(0);
         }
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Needs selected to exist already, which every constructor guarantees. valid, pendingCount,
    * sprites and teamRecord keep their current values.
    */
   public final void load(DataInputStream in) {
      try {
         this.gender = in.readInt();
         this.score = in.readInt();
         this.accumulated = in.readInt();
         this.pending = in.readInt();
         this.locked = in.readBoolean();
         this.currentStage = in.readInt();
         this.stageProgress = in.readInt();
         this.cachedOffset = in.readInt();
         this.name = in.readUTF();
         this.skinTone = in.readInt();

         int index;
         for(index = 0; index < 5; ++index) {
            this.selected[index] = in.readInt();
         }

         int size = in.readInt();
         // The old counts map is discarded rather than merged.
         this.counts = new Hashtable(size);

         for(index = 0; index < size; ++index) {
            int key = in.readInt();
            int value = in.readInt();
            this.counts.put(new Integer(key), new Integer(value));
         }
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Marks every frame id that render can draw through frameTable or a stage row, together with
    * the id one above it, because render draws mirrored sprites from frame + 1.
    */
   public static void fillBounds(Object[] resources) {
      int index;
      for(index = 0; index < frameTable.length; ++index) {
         for(int gen = 0; gen < frameTable[index].length; ++gen) {
            DCGrid.markAvailable(resources, frameTable[index][gen][1]);
            DCGrid.markAvailable(resources, frameTable[index][gen][1] + 1);
            DCGrid.markAvailable(resources, frameTable[index][gen][0]);
            DCGrid.markAvailable(resources, frameTable[index][gen][0] + 1);
         }
      }

      for(index = 0; index < stageTable.length; ++index) {
         // Ids 0 and -1 are skipped here just as render skips them.
         if(stageTable[index][3] != 0 && stageTable[index][3] != -1) {
            DCGrid.markAvailable(resources, stageTable[index][3]);
            DCGrid.markAvailable(resources, stageTable[index][3] + 1);
         }

         if(stageTable[index][7] != 0 && stageTable[index][7] != -1) {
            DCGrid.markAvailable(resources, stageTable[index][7]);
            DCGrid.markAvailable(resources, stageTable[index][7] + 1);
         }
      }

   }

   /**
    * Draws nothing until setSprites has been called or while valid is false; x and y are the
    * anchor that each sprite's own offsets are measured from.
    */
   public final void render(Graphics graphics, int x, int y, boolean mirrored) {
      if(this.valid && this.sprites != null) {
         int screenWidth = Resources.getScreenWidth();
         int screenHeight = Resources.getScreenHeight();
         // The loaded shifts move every layer together.
         x += this.shiftX;
         y += this.shiftY;

         int part;
         // The draw order runs from back to front over the eight layers. Some layers come from
         // frameTable by gender and skin tone; the others come from the selected stage of a slot,
         // with a default frame when the stage's frame is -1.
         for(part = 0; part < 8; ++part) {
            int frame;
            switch(part) {
            case 0:
               frame = frameTable[0][this.gender][this.skinTone];
               break;
            case 2:
               // Part 2 draws slot 3; parts 4, 6, 7 and the default case 1 draw slots 2, 1, 0 and
               // 4. Column 3 or 7 is the frame for the current gender.
               frame = stageTable[this.selected[3]][this.gender == 0?3:7];
               if(frame == -1) {
                  frame = this.gender == 0?35:107;
               }
               break;
            case 3:
               frame = frameTable[1][this.gender][this.skinTone];
               break;
            case 4:
               frame = stageTable[this.selected[2]][this.gender == 0?3:7];
               if(frame == -1) {
                  frame = this.gender == 0?53:125;
               }
               break;
            case 5:
               frame = frameTable[2][this.gender][this.skinTone];
               break;
            case 6:
               frame = stageTable[this.selected[1]][this.gender == 0?3:7];
               if(frame == -1) {
                  frame = this.gender == 0?25:99;
               }
               break;
            case 7:
               frame = stageTable[this.selected[0]][this.gender == 0?3:7];
               if(frame == -1) {
                  frame = this.gender == 0?71:145;
               }
               break;
            default:
               frame = stageTable[this.selected[4]][this.gender == 0?3:7];
               if(frame == -1) {
                  frame = this.gender == 0?65:137;
               }
            }

            if(frame != 0 && frame != -1) {
               // On part 6 (slot 1), those four frame ids are swapped for 27 whenever slot 0 holds
               // any row other than 0.
               if(part == 6 && (frame == 33 || frame == 29 || frame == 25 || frame == 31) && this.selected[0] != 0) {
                  frame = 27;
               }

               if(mirrored) {
                  // Each mirrored sprite is stored at the index just after its unmirrored one.
                  ++frame;
               }

               Sprite sprite = this.sprites[frame];
               if(sprite != null) {
                  // The x and y changes made on this layer persist, so layers 6, 7 and 1 are drawn
                  // with the same shift.
                  if(part == 5) {
                     if((long)(0 / this.phaseA) % 2L == 0L) {
                        y += this.jitterY;
                        if(!mirrored) {
                           x += this.jitterX;
                        } else {
                           x -= this.jitterX;
                        }
                     }

                     if((long)(0 / this.phaseB) % 3L == 0L) {
                        sprite.setFrame(this.phaseOffset);
                     } else {
                        this.phaseB = CanvasUtil.nextRandom() % 3000 + 1000;
                        this.phaseOffset = CanvasUtil.nextRandom() & 3;
                        sprite.setFrame(0);
                     }
                  }

                  // Culls sprites whose box lies wholly off screen. Example: with screen width
                  // 240, sprite width 40 and offset 0, the sprite is drawn only for x in -39..239.
                  if(x - sprite.getOffsetX() < screenWidth && y - sprite.getOffsetY() < screenHeight && x - sprite.getOffsetX() > -sprite.getWidth() && y - sprite.getOffsetY() > -sprite.getHeight()) {
                     sprite.draw(graphics, x, y);
                  }
               }
            }
         }

      }
   }

   /**
    * Does nothing once the chain is complete. progress adds the cost of every row stepped onto,
    * including unavailable rows passed over. Example from row 10: if rows 11 and 12 are
    * unavailable and row 13 is available, stageProgress becomes 400 + 400 + 530 = 1330.
    */
   private void seekNextStage() {
      this.cachedOffset = 0;
      if(this.currentStage != -1) {
         int progress = 0;

         do {
            ++this.currentStage;
            if(this.currentStage < stageTable.length) {
               progress += stageTable[this.currentStage][1];
            }
         } while(this.currentStage < stageTable.length && (stageTable[this.currentStage][1] == 0 || !this.isStageAvailable(this.currentStage)));

         if(this.currentStage < stageTable.length) {
            this.stageProgress = progress;
         } else {
            // Running off the end of the table marks the chain complete, with nothing left to pay.
            this.currentStage = -1;
            this.stageProgress = 0;
         }

      }
   }

   /**
    * Also clears pendingCount, so it starts a fresh round of completed stages.
    */
   public final void saveSelection() {
      this.pendingCount = 0;
      if(this.savedSelection == null) {
         this.savedSelection = new int[5];
      }

      for(int index = 0; index < 5; ++index) {
         this.savedSelection[index] = this.selected[index];
      }

   }

   /**
    * Needs saveSelection to have run at least once, because savedSelection starts null.
    */
   public final boolean isSelectionChanged() {
      for(int index = 0; index < 5; ++index) {
         if(this.savedSelection[index] != this.selected[index]) {
            return true;
         }
      }

      return false;
   }

   public final void setSkinTone(int skinTone) {
      this.skinTone = skinTone;
   }

   public final void setSlot(int slot, int stage) {
      // Slot numbers outside 0..4 are ignored; the stage value is stored without any check.
      if(slot >= 0 && slot < 5) {
         this.selected[slot] = stage;
      }

   }

   /**
    * Returns the Y offset of the layer-2 sprite for this gender and skin tone. A result of 0 is
    * not cached, so it is looked up again on the next call.
    */
   public final int getWidth() {
      if(cachedWidth == 0) {
         int frame = frameTable[2][this.gender][this.skinTone];
         cachedWidth = this.sprites[frame].getOffsetY();
      }

      return cachedWidth;
   }

   public final int getSlot(int slot) {
      return this.selected[slot];
   }

   public final void setGender(int gender) {
      this.gender = gender;
   }

   public final int getGender() {
      return this.gender;
   }

   public final String getStageName(int stage) {
      // Column 2 holds the name id for gender 0 and column 6 the id for gender 1.
      return Resources.getString(stageTable[stage][this.gender == 0?2:6]);
   }

   public static String getLabel(int index) {
      return Resources.getString(labelIds[index]);
   }

   /**
    * Walks back from the current stage, or from past the last row once complete, and collects the
    * names of the last pendingCount available stages, newest first. Example: pendingCount 2 with
    * current row 14 gives row 13's name, then the name of the nearest available row below 13.
    */
   public final String[] getRecentNames() {
      String[] names = new String[this.pendingCount];
      int remaining = this.pendingCount;
      int index = 0;
      int stage = this.currentStage != -1?this.currentStage:stageTable.length;

      while(remaining > 0) {
         if(!this.isStageAvailable(stage - 1) && stage > 0) {
            --stage;
         } else {
            names[index++] = this.getStageName(stage - 1);
            --remaining;
            --stage;
         }
      }

      return names;
   }

   public final boolean hasPending() {
      return this.pendingCount > 0;
   }

   public final void clearPending() {
      this.pendingCount = 0;
   }

   public final int getTotal() {
      return this.accumulated + this.pending + this.score;
   }

   public final int getScore() {
      return this.score;
   }

   public final void setScore(int score) {
      this.score = score;
   }

   public final void resetAccumulated() {
      this.accumulated = 0;
   }

   public final void setPending(int pending) {
      this.pending = pending;
   }

   /**
    * Spends amount against the current stage until it runs out. Each stage that completes adds one
    * to pendingCount and moves on to the next stage. Amounts of zero or less do nothing. Stages
    * above the teamRecord level, and the -1 end state, send the whole amount to accumulated. This needs
    * the teamRecord to be set whenever currentStage is not -1.
    */
   public final void accrue(int amount) {
      while(amount > 0) {
         // Stages whose level is above the team's level, and a current stage with no progress
         // left, take nothing, so all of the amount goes to accumulated.
         if(this.currentStage != -1 && this.stageProgress > 0 && stageTable[this.currentStage][0] <= this.teamRecord.getLevel()) {
            if(stageTable[this.currentStage][0] == this.teamRecord.getLevel()) {
               if(amount >= this.stageProgress) {
                  // Example: stageProgress 530 and amount 600 charge 530, complete the stage and
                  // loop again with 70 left for the next stage.
                  this.accumulated += this.stageProgress;
                  amount -= this.stageProgress;
                  ++this.pendingCount;
                  this.seekNextStage();
               } else {
                  this.stageProgress -= amount;
                  this.accumulated += amount;
                  amount = 0;
               }
            } else if(stageTable[this.currentStage][0] < this.teamRecord.getLevel()) {
               // Stages below the current level advance at double rate.
               if(amount << 1 >= this.stageProgress) {
                  // Half the remaining cost is charged, rounded down. Example: stageProgress 400
                  // and amount 250 gives 500 >= 400, so 200 is charged, the stage completes and 50
                  // carries on to the next stage. With stageProgress 315, 157 is charged.
                  this.accumulated += this.stageProgress >> 1;
                  amount -= this.stageProgress >> 1;
                  ++this.pendingCount;
                  this.seekNextStage();
               } else {
                  // Example: stageProgress 400 and amount 150 gives 300 < 400, so stageProgress
                  // drops to 100 and accumulated grows by 150.
                  this.stageProgress -= amount << 1;
                  this.accumulated += amount;
                  amount = 0;
               }
            } else {
               this.accumulated += amount;
               amount = 0;
            }
         } else {
            this.accumulated += amount;
            amount = 0;
         }
      }

   }

   public final boolean isUnlocked() {
      return !this.locked;
   }

   public final void unlock() {
      this.locked = false;
   }

   public final String getName() {
      return this.name;
   }

   public final int getStageProgress() {
      return this.stageProgress;
   }

   /**
    * Returns the total span that stageProgress counted down from: the current row's cost if it is
    * available, plus the cost of each unavailable row directly before it. Example: current row 13
    * with rows 11 and 12 unavailable gives 530 + 400 + 400 = 1330, matching what seekNextStage
    * charged.
    */
   public final int getStageOffset() {
      if(this.currentStage != -1) {
         if(this.cachedOffset > 0) {
            return this.cachedOffset;
         }

         int offset = 0;
         int back = 1;
         if(this.isStageAvailable(this.currentStage)) {
            offset += stageTable[this.currentStage][1];
         }

         while(!this.isStageAvailable(this.currentStage - back)) {
            offset += stageTable[this.currentStage - back][1];
            ++back;
         }

         return offset;
      } else {
         return 0;
      }
   }

   /**
    * The slot keys and the stage, progress, gender and skin keys match those read by importState.
    * The score is not written, while importState requires its scr key.
    */
   public final void exportState(Hashtable state, boolean includeGroup) {
      state.put("gen", new Integer(this.gender));
      state.put("cig", new Integer(this.currentStage));
      state.put("sfg", new Integer(this.stageProgress));
      state.put("sc", new Integer(this.skinTone));
      if(includeGroup) {
         state.put("gr", this.groupLabel);
      }

      // Carried only outward; importState never reads ta or gr.
      state.put("ta", this.encodeExtras());
      state.put("ss", new Integer(this.selected[4]));
      state.put("ps", new Integer(this.selected[3]));
      state.put("st", new Integer(this.selected[2]));
      state.put("hr", new Integer(this.selected[1]));
      state.put("ht", new Integer(this.selected[0]));
   }

   /**
    * Adds one map per tag whose count is positive, in the tag/count form that importState reads
    * back from its list; used is always 1.
    */
   public final void exportCounts(Vector out) {
      Enumeration keys = this.counts.keys();

      while(keys.hasMoreElements()) {
         Integer key = (Integer)keys.nextElement();
         Integer count = (Integer)this.counts.get(key);
         if(count.intValue() > 0) {
            Hashtable entry;
            (entry = new Hashtable()).put("tag", key);
            entry.put("used", new Integer(1));
            entry.put("count", count);
            out.addElement(entry);
         }
      }

   }

   /**
    * The values are joined with no separator, so twenty zeros give a string of twenty 0
    * characters.
    */
   private String encodeExtras() {
      String result = "";

      for(int index = 5; index < this.extras.length; ++index) {
         result = result + this.extras[index];
      }

      return result;
   }

   public final void setName(String name) {
      this.name = name;
   }

   /**
    * A gender other than 0 or 1 marks the chain invalid, which stops render. The keys cig,
    * sfg, sc and scr must be present, or the cast throws.
    */
   public final void importState(Hashtable state, Vector countList, boolean includeSlots) {
      // A missing gen key becomes -1, which fails the check below.
      this.gender = state.get("gen") != null?((Integer)state.get("gen")).intValue():-1;
      if(this.gender != 0 && this.gender != 1) {
         this.valid = false;
      }

      // These casts throw NullPointerException when a key is missing, and ClassCastException when
      // its value is not an Integer.
      this.currentStage = ((Integer)state.get("cig")).intValue();
      this.stageProgress = ((Integer)state.get("sfg")).intValue();
      this.skinTone = ((Integer)state.get("sc")).intValue();
      int newScore = ((Integer)state.get("scr")).intValue();
      // When DCGrid.busy is set, pending is cleared if the score grew by at least that much;
      // otherwise pending is folded into accumulated. Either way pending ends at 0.
      if(DCGrid.busy) {
         int gained = newScore - this.score;
         if(gained >= this.pending) {
            this.pending = 0;
         } else {
            this.accumulated += this.pending;
            this.pending = 0;
         }
      }

      this.score = newScore;
      if(includeSlots) {
         // The slot and frame columns are the same ones the constructor and render use for this
         // gender.
         int slotColumn = this.gender == 1?8:4;
         int frameColumn = this.gender == 1?7:3;
         int stage;
         // An index at or above the table length throws ArrayIndexOutOfBoundsException before the
         // check can mark the chain invalid; any negative value leaves the slot untouched.
         if((stage = state.get("ss") != null?((Integer)state.get("ss")).intValue():-1) > -1) {
            // A stage is accepted only if it maps to the matching slot in this gender and its
            // frame lies strictly between 0 and 182. Any other value marks the chain invalid.
            if(stageTable[stage][slotColumn] == 4 && stageTable[stage][frameColumn] > 0 && stageTable[stage][frameColumn] < 182) {
               this.setSlot(4, stage);
            } else {
               this.valid = false;
            }
         }

         if((stage = state.get("ps") != null?((Integer)state.get("ps")).intValue():-1) > -1) {
            if(stageTable[stage][slotColumn] == 3 && stageTable[stage][frameColumn] > 0 && stageTable[stage][frameColumn] < 182) {
               this.setSlot(3, stage);
            } else {
               this.valid = false;
            }
         }

         if((stage = state.get("st") != null?((Integer)state.get("st")).intValue():-1) > -1) {
            if(stageTable[stage][slotColumn] == 2 && stageTable[stage][frameColumn] > 0 && stageTable[stage][frameColumn] < 182) {
               this.setSlot(2, stage);
            } else {
               this.valid = false;
            }
         }

         if((stage = state.get("hr") != null?((Integer)state.get("hr")).intValue():-1) > -1) {
            if(stageTable[stage][slotColumn] == 1 && stageTable[stage][frameColumn] > 0 && stageTable[stage][frameColumn] < 182) {
               this.setSlot(1, stage);
            } else {
               this.valid = false;
            }
         }

         if((stage = state.get("ht") != null?((Integer)state.get("ht")).intValue():-1) > -1) {
            if(stageTable[stage][slotColumn] == 0 && stageTable[stage][frameColumn] > 0 && stageTable[stage][frameColumn] < 182) {
               this.setSlot(0, stage);
            } else {
               this.valid = false;
            }
         }
      }

      // Each non-empty entry overwrites the count for its tag. Hashtable rejects null keys and
      // values, so an entry without tag or count throws.
      if(countList != null) {
         for(int index = 0; index < countList.size(); ++index) {
            Hashtable entry;
            if((entry = (Hashtable)countList.elementAt(index)) != null && !entry.isEmpty()) {
               Integer tag = (Integer)entry.get("tag");
               Integer count = (Integer)entry.get("count");
               this.counts.put(tag, count);
            }
         }
      }

      // An imported stage that has no name is moved forward to the next payable stage, which may
      // change stageProgress, before the offset is cached.
      if(this.currentStage != -1) {
         if(!this.isStageAvailable(this.currentStage)) {
            this.seekNextStage();
         }

         this.cachedOffset = this.computeOffset();
      }

   }

   public final void setSprites(Sprite[] sprites) {
      this.sprites = sprites;
   }

   public final String getTeamName() {
      return this.teamRecord != null?this.teamRecord.getLabel():null;
   }

   public final void setTeam(Attempts teamRecord) {
      this.teamRecord = teamRecord;
   }

   public final int getActiveStage() {
      // Reports -1 both when the chain is complete and when the current stage needs a higher level
      // than the team has, which are the cases in which accrue pays nothing into a stage.
      return this.currentStage == -1?-1:(stageTable[this.currentStage][0] > this.teamRecord.getLevel()?-1:this.currentStage);
   }

   public final int getStageSlot(int stage) {
      return stageTable[stage][this.gender == 0?4:8];
   }

   /**
    * Picks the ordinal-th row (counting from 0) whose slot column equals slot. Example: gender 0,
    * slot 2 has rows 2, 6, 11, 17 and so on, so ordinal 1 selects row 6. An ordinal past the last
    * match leaves the slot unchanged.
    */
   public final void restoreSlot(int slot, int ordinal) {
      int seen = 0;
      int slotColumn = this.gender == 0?4:8;

      for(int stage = 0; stage < stageTable.length; ++stage) {
         int stageSlot;
         if((stageSlot = stageTable[stage][slotColumn]) == slot && seen == ordinal) {
            this.selected[slot] = stage;
            break;
         }

         if(stageSlot == slot) {
            ++seen;
         }
      }

   }

   public final int getPreviousStage() {
      // Once the chain is complete this is the last row, 40.
      return this.currentStage == -1?stageTable.length - 1:this.currentStage - 1;
   }

   /**
    * The results are cached statically per stage and per name column, so they are shared by every
    * instance of the same gender. Indexes out of range are reported as unavailable.
    */
   private boolean isStageAvailable(int stageIndex) {
      // When two instances of different genders share a stage row, they use different columns, so
      // their cached answers do not collide.
      if(stageIndex >= 0 && stageIndex < stageTable.length) {
         if(validCache == null) {
            validCache = new byte[stageTable.length][];
         }

         if(validCache[stageIndex] == null) {
            validCache[stageIndex] = new byte[stageTable[stageIndex].length];
         }

         // 0 = not checked yet, 1 = no name, 2 = has a name
         int nameColumn = this.gender == 0?2:6;
         if(validCache[stageIndex][nameColumn] == 0) {
            validCache[stageIndex][nameColumn] = 1;
            if(this.getStageName(stageIndex).length() > 0) {
               validCache[stageIndex][nameColumn] = 2;
            }
         }

         if(validCache[stageIndex][nameColumn] == 2) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public final void loadOffsets(byte[] data, int entry) {
      if(entry != -1) {
         // The index table holds 16-bit big-endian positions of each entry.
         entry <<= 1;
         int lowIndex = entry + 1;
         // Example: entry 3 reads bytes 6 and 7; if they are 0x01 and 0x20, the record sits at
         // position 288.
         int position = data[entry] << 8 | data[lowIndex] & 255;
         entry = position + 1;
         // A record whose first byte is not 0 leaves the shifts unchanged. Otherwise two signed
         // big-endian 16-bit values follow, X then Y.
         if(data[position] == 0) {
            this.shiftX = (short)(data[entry++] << 8 | data[entry++] & 255);
            this.shiftY = (short)(data[entry++] << 8 | data[entry] & 255);
         }
      }

   }

   public final void resetOffsets() {
      this.shiftX = 0;
      this.shiftY = 0;
   }

   public final void incrementCount(int tag) {
      // A tag not yet present counts up from 0, so its first call stores 1.
      Integer current = (Integer)this.counts.get(new Integer(tag));
      int count = 0;
      if(current != null) {
         count = current.intValue();
      }

      ++count;
      this.counts.put(new Integer(tag), new Integer(count));
   }

   public final int getMarker() {
      return this.marker;
   }

   public final void setMarker(int marker) {
      this.marker = marker;
   }

   public final int getTotalCount() {
      // counts can only be null if a caller has not gone through a constructor or load, since both
      // create it.
      if(this.counts == null) {
         return 0;
      } else {
         Enumeration keys = this.counts.keys();
         int total = 0;

         while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            total += ((Integer)this.counts.get(key)).intValue();
         }

         return total;
      }
   }

   public final int getCount(int tag) {
      if(this.counts == null) {
         return 0;
      } else {
         Integer count = (Integer)this.counts.get(new Integer(tag));
         return count == null?0:count.intValue();
      }
   }

   public final void copyFrom(StageChain other) {
      this.mergeState(other);
   }

   public final void mergeTotals(StageChain other) {
      // Uses the same rule as importState's busy branch, but always applies it. The new score is
      // the other instance's full total, not its score. Example: other with score 50, accumulated
      // 20 and pending 10 sets this score to 80.
      int total = other.getTotal();
      if(other.score - this.score >= this.pending) {
         this.pending = 0;
      } else {
         this.accumulated += this.pending;
         this.pending = 0;
      }

      this.score = total;
   }

   /**
    * Progress only moves forward: the other's stage is taken if it is further along, and its
    * completion is taken if it is complete; a chain that is already complete stays complete.
    */
   public final void mergeState(StageChain other) {
      if(this.currentStage != -1 && other.currentStage != -1 && this.currentStage < other.currentStage) {
         this.currentStage = other.currentStage;
         this.stageProgress = other.stageProgress;
         this.cachedOffset = this.computeOffset();
      } else if(this.currentStage != -1 && other.currentStage == -1) {
         this.currentStage = -1;
         this.stageProgress = 0;
         this.cachedOffset = 0;
      }

      // Only tags listed in DCGrid.itemInfo are compared; for each of them the larger of the two
      // counts is kept, and a tag absent here is added only when the other count is positive.
      Enumeration keys = DCGrid.itemInfo.keys();

      while(keys.hasMoreElements()) {
         Integer key = (Integer)keys.nextElement();
         Integer otherCount = new Integer(other.getCount(key.intValue()));
         if(this.counts.containsKey(key)) {
            if(this.getCount(key) < other.getCount(key)) {
               this.counts.remove(key);
               this.counts.put(key, otherCount);
            }
         } else if(other.getCount(key) > 0 && otherCount.intValue() > 0) {
            this.counts.put(key, otherCount);
         }
      }

   }

   public static int getStageCount() {
      return stageTable.length;
   }

   public static boolean isFlagSet(int stage) {
      // Example: stage 37 lives in word 37 >> 5 = 1 at bit 37 & 31 = 5.
      return (flagBits[stage >> 5] & 1 << (stage & 31)) != 0;
   }

   public static void setFlag(int stage, boolean set) {
      if(set) {
         flagBits[stage >> 5] |= 1 << (stage & 31);
      } else {
         flagBits[stage >> 5] &= ~(1 << (stage & 31));
      }

   }

   public static void clearFlags() {
      for(int index = 0; index < flagBits.length; ++index) {
         flagBits[index] = 0;
      }

   }

   /**
    * Sets flags for the pendingCount available stages just before the current one, skipping
    * unavailable stages as getRecentNames does.
    */
   public final void markPendingStages() {
      // Counts back only over available rows and stops at row 0, so fewer than pendingCount flags
      // are set when too few available rows lie behind.
      int remaining = this.pendingCount;
      int stage = this.currentStage != -1?this.currentStage:stageTable.length;

      while(0 < remaining && 0 < stage) {
         if(this.isStageAvailable(stage - 1)) {
            setFlag(stage - 1, true);
            --remaining;
         }

         --stage;
      }

   }

   public final int getAccrued() {
      return this.accumulated + this.pending;
   }

   public final int getAccumulated() {
      return this.accumulated;
   }

   /**
    * Gives 0 unless stageProgress exceeds the current row's cost, that is, unless skipped rows
    * were charged. Otherwise it adds row costs backward until the sum reaches stageProgress.
    * Example: row 13 with stageProgress 1330 adds 530, then 400, then 400, and stops at 1330.
    */
   private int computeOffset() {
      int offset = 0;
      if(this.currentStage != -1) {
         int stage = this.currentStage;
         if(this.stageProgress > stageTable[this.currentStage][1]) {
            while(this.stageProgress > offset && stage > 0) {
               offset += stageTable[stage][1];
               --stage;
            }
         }
      }

      return offset;
   }

   // The names DCGrid calls these members by.
   public final int getActiveIndex() { return this.getActiveStage(); }
   public final int getStage() { return this.getPreviousStage(); }
   public final boolean hasStage() { return this.getPreviousStage() != -1; }
   public static boolean isFlagged(int stage) { return isFlagSet(stage); }
   public final int getUsed() { return this.getStageProgress(); }
   public final int getCapacity() { return this.getStageOffset(); }
   public final void addScore(int amount) { this.accrue(amount); }
   public final boolean hasMessages() { return this.hasPending(); }
   public final String[] getMessages() { return this.getRecentNames(); }
   public final boolean hasBonus() { return this.hasPending(); }
   public final int getTick() { return this.getMarker(); }
   public final void setTick(int day) { this.setMarker(day); }
   public final int getProgress() { return this.getAccumulated(); }
   /**
    * Adds to pending only, without advancing any stage; importState or mergeTotals later either
    * drop it or fold it into accumulated.
    */
   public final void commitProgress(int amount) { this.setPending(this.pending + amount); }
   public final int getItemCount() { return this.getTotalCount(); }
   public final int getItemAmount(Integer tag) { return this.getCount(tag.intValue()); }

   // The stages just completed are flagged new in the wardrobe rows once they have been announced.
   public final void clearBonus() {
      // Flags must be set before clearPending, because markPendingStages counts back by
      // pendingCount.
      this.markPendingStages();
      this.clearPending();
   }

   public final boolean isComplete() {
      return this.currentStage == -1;
   }

   static {
      // Each pair holds the frame for skin tone 0 and skin tone 1; the mirrored frame is the id
      // one above, which fillBounds also marks.
      frameTable = new int[][][]{{{20, 22}, {93, 95}}, {{16, 18}, {89, 91}}, {{12, 14}, {85, 87}}};
      // Stage rows: column 0 is the level required, 1 is the progress cost, 2/6 are name string
      // ids, 3/7 are frame ids and 4/8 are slot indexes for gender 0 and 1. A cost of 0 makes
      // seekNextStage skip the row, and a name id whose string is empty makes the stage
      // unavailable.
      stageTable = new int[][]{{1, 0, 87, 0, 0, 1, 87, 0, 0, 2}, {1, 0, 71, 27, 1, 3, 101, 101, 1, 3}, {1, 0, 58, 49, 2, 3, 88, 121, 2, 1}, {1, 0, 65, 37, 3, 1, 95, 109, 3, 3}, {1, 0, 76, 63, 4, 3, 106, 135, 4, 1}, {1, 0, 80, 71, 0, 1, 80, 143, 0, 1}, {1, 315, 60, 53, 2, 1, 90, 125, 2, 1}, {1, 315, 64, 35, 3, 2, 94, 107, 3, 1}, {1, 400, 74, 33, 1, 1, 104, 105, 1, 3}, {1, 400, 75, 61, 4, 2, 105, 133, 4, 1}, {1, 400, 83, 77, 0, 1, 83, 149, 0, 1}, {1, 400, -2, -1, 2, 3, -2, -1, 2, 3}, {1, 400, -2, -1, 3, 1, -2, -1, 3, 1}, {2, 530, 72, 29, 1, 2, 102, 99, 1, 2}, {2, 530, 77, 65, 4, 1, 107, 137, 4, 3}, {2, 673, -2, 43, 3, 2, -2, 115, 3, 3}, {2, 673, 84, 79, 0, 2, 84, 151, 0, 2}, {2, 673, 61, 55, 2, 3, 91, 127, 2, 2}, {2, 673, -2, -1, 0, 2, -2, -1, 0, 2}, {2, 673, -2, -1, 3, 3, -2, -1, 3, 2}, {3, 660, 81, 73, 0, 3, 81, 145, 0, 3}, {3, 660, 73, 31, 1, 1, 103, 97, 1, 1}, {3, 842, 63, 59, 2, 2, 93, 131, 2, 1}, {3, 842, 68, 45, 3, 2, 98, 117, 3, 2}, {3, 842, 86, 83, 0, 3, 86, 155, 0, 3}, {3, 842, -2, -1, 2, 2, -2, -1, 2, 2}, {3, 842, -2, -1, 4, 3, -2, -1, 4, 3}, {4, 1320, 70, 25, 1, 2, 100, 103, 1, 2}, {4, 1320, 82, 75, 0, 2, 82, 147, 0, 2}, {4, 1685, 62, 57, 2, 2, 92, 129, 2, 3}, {4, 1685, 78, 67, 4, 2, 108, 139, 4, 2}, {4, 1685, 66, 39, 3, 1, 96, 111, 3, 1}, {4, 1685, -2, 24, 1, 3, -2, -1, 1, 1}, {4, 1685, -2, -1, 0, 2, -2, -1, 0, 2}, {5, 2640, 59, 51, 2, 1, 89, 123, 2, 3}, {5, 2640, 79, 69, 4, 1, 109, 141, 4, 2}, {5, 3370, 67, 41, 3, 3, 97, 113, 3, 3}, {5, 3370, 85, 81, 0, 1, 85, 153, 0, 1}, {5, 3370, 69, 47, 3, 3, 99, 119, 3, 2}, {5, 3370, -2, -1, 2, 1, -2, -1, 2, 2}, {5, 3370, -2, -1, 0, 3, -2, -1, 0, 3}};
      // Sized to one 32-bit word per 32 stages, rounded up: 41 rows give 2 words, enough for all
      // 41 bits.
      flagBits = new int[(stageTable.length >> 5) + 1];
   }
}
