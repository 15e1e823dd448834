import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public class GameCanvas extends Canvas implements Runnable {
    static boolean enabled = true;
    static boolean toggled = false;
    static boolean active = false;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static Font[] fonts;
    public static boolean shown = false;
    static int activateTimer = 0;
    static int activateMode = 0;
    static boolean messageTypeFlag = true;
    static boolean pagedMessages = true;
    static int unitScriptStart = 0;
    static int unitScriptCount = 0;
    static boolean scriptsHalted = false;
    static boolean waitingForEnd = false;
    static byte[][] scripts = (byte[][]) null;
    static int[][] scriptTasks = new int[4][13];
    static int pendingEvents = 0;
    static byte[] opCounters = new byte[35];
    static int focusDelay = 140;
    static int focusSpeed = 50;
    static String[] hintLines = null;
    static boolean damagedPlayer = false;
    static int[] levelState = new int[18];
    static int[] units;
    static int[] unitTypes = null;
    static int[] playerInfo = new int[18];
    static int currentUnit = -1;
    static int mapWidth = 0;
    static boolean conditionFlag;
    static boolean bonus1Enabled;
    static int remainingTargets;
    static boolean bonus2Enabled;

    static void runLevelScript() {
        for (int i = 0; i < 4; i++) {
            if (scriptTasks[i][0] == 1) {
                runScript(scriptTasks[i]);
            }
        }
    }

    static void resetScriptTasks() {
        for (int i = 0; i < 4; i++) {
            scriptTasks[i][0] = 0;
        }
    }

    /*
     * Runs one script task until it yields or reaches the end of its bytecode.
     * task: [0] active, [1] script index, [2] pc, [3] current opcode,
     * [4..7] operands, [8] stack top.
     */
    public static final void runScript(int[] task) {
        // While scripts are halted or waiting for pending events to drain, every task is left
        // untouched, so nothing advances until both flags are cleared elsewhere.
        if (scriptsHalted || waitingForEnd) {
            return;
        }
        // Layout of task: [0] active, [1] script index, [2] pc, [3] current opcode (0 means fetch
        // next), [4..7] operands, [8] stack top. The value stack lives in the task array itself,
        // indexed by tos.
        byte[] scr = scripts[task[1]];
        int pc = task[2];
        int op = task[3];
        int arg0 = task[4];
        int arg1 = task[5];
        int arg2 = task[6];
        int arg3 = task[7];
        int tos = task[8];
        boolean reachedEnd = false;
        boolean scriptDone = false;

        // Opcodes run back to back in one call until one of them yields by setting scriptDone (1,
        // 4, 5, 44, 50, a pending 43, 45 unless damaged, 51 with bit 2) or the bytecode ends. A
        // backward jump that never passes a yielding opcode never returns.
        do {
            // A nonzero op on entry is an opcode kept from the last call with its operands already
            // in arg0..arg3, so fetch and decode are skipped.
            if (op == 0) {
                // Fetch from script

                if (pc >= scr.length) {
                    // The end is only checked here, at an opcode boundary; an operand read past
                    // the last byte throws instead of ending the script.
                    reachedEnd = true;
                    break;
                }
                op = scr[pc++];

                // read operands
                switch (op) {
                    case 4:
                    case 7:
                    case 24:
                    case 51:
                    case 44:
                    case 20:
                    case 22:
                    case 48:
                        // one byte
                        arg0 = scr[pc++];
                        break;
                    case 9:
                        // two bytes
                        arg0 = scr[pc++];
                        arg1 = scr[pc++];
                        break;
                    // The four leading bytes are skipped, and only the fifth byte is kept.
                    case 11:
                        pc++;
                        pc++;
                        pc++;
                        pc++;
                        arg0 = scr[pc++];
                        break;
                    case 13:
                        // Script values are stored one less than the value used, so a byte 4 gives
                        // 5.
                        arg0 = scr[pc++] + 1;
                        break;
                    case 14:
                        // A bit index becomes a mask, e.g. byte 3 gives 8.
                        arg0 = 1 << scr[pc++];
                        arg1 = scr[pc++] + 1;
                        arg2 = scr[pc++] + 1;
                        // Big-endian 16-bit value, sign-extended by the short cast: 0x01 0x2C
                        // gives 300, 0xFF 0xFE gives -2.
                        arg3 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        break;
                    case 19:
                        arg0 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        arg1 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        arg2 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        arg3 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        break;
                    case 21:
                        arg0 = scr[pc++];
                        arg1 = scr[pc++];
                        break;
                    case 45:
                        arg0 = scr[pc++];
                        // Three bytes form one value: 0x01 0x02 0x03 gives 0x010203 (66051).
                        arg1 = scr[pc++] << 16 & 0xff0000 | (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        arg2 = scr[pc++];
                        break;
                    case 35:
                    case 36:
                    case 37:
                    case 81:
                        arg0 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        break;
                    case 38:
                    case 39:
                    case 40:
                        arg0 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        arg1 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        break;
                    case 49:
                        arg0 = 1 << scr[pc++];
                        arg1 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        break;
                    case 53:
                        // The first byte is skipped; only the second is kept.
                        pc++;
                        arg0 = scr[pc++];
                        break;
                    // zero bytes
                    case 80:
                        break;
                    default:
                        break;
                }

            }


            // when false, the current opcode is kept and resumed on the next call
            boolean noInc = true;



            switch (op) {
                case 1: {
                    levelState[10] = 0x50000;
                    levelState[8] |= 0x10;
                    // Halting here stops every task, not only this one, because runScript checks
                    // the flag first.
                    scriptsHalted = true;
                    scriptDone = true;
                    GameEngine.startTransition(5, 0, 0, screenWidth, screenHeight, 0x2c);
                    break;
                }
                case 2: {
                    if (!damagedPlayer) {
                        // opCounters is indexed by opcode and sized 35, so only opcodes below 35
                        // may count themselves; the byte counters wrap past 127.
                        opCounters[op]++;
                        pendingEvents++;
                        activateMode = 1;
                    } else {
                        activateMode = 0;
                        activateTimer = 0;
                    }
                    break;
                }
                case 3: {
                    if (!damagedPlayer) {
                        opCounters[op]++;
                        pendingEvents++;
                        activateMode = 3;
                    } else {
                        activateMode = 0;
                        activateTimer = 0;
                    }
                    break;
                }
                case 4: {
                    opCounters[op]++;
                    pendingEvents++;
                    if (damagedPlayer) {
                        // When damagedPlayer is set, focus changes, waits and moves are applied at
                        // once, while dialogs, sounds and most spawns are skipped.
                        focusSpeed = 1;
                        focusDelay = 1;
                    } else {
                        focusSpeed = 140;
                        focusDelay = 140;
                    }
                    setFocusIndex(0, arg0 == 1);
                    scriptDone = true;
                    break;
                }
                case 5: {
                    // Operands are read inline, in the order x, y, unit type, delay; findUnit is
                    // then called with y before x.
                    int x = scr[pc++] + 1;
                    int y = scr[pc++] + 1;
                    int ut = scr[pc++];
                    focusDelay = scr[pc++];
                    focusSpeed = 140;
                    int found = findUnit(y, x, ut);
                    if (damagedPlayer && found >= 0) {
                        focusDelay = 1;
                        focusSpeed = 1;
                    }
                    setFocusIndex(found, false);
                    if (found >= 0) {
                        opCounters[op]++;
                        pendingEvents++;
                    }
                    scriptDone = true;
                    break;
                }
                case 6: {
                    opCounters[op]++;
                    pendingEvents++;
                    levelState[8] |= 0x8;
                    levelState[10] = 0xff;
                    break;
                }
                case 8: {
                    int numToSteal = scr[pc++];
                    boolean placeNear = (scr[pc++] == 1);
                    int unit = scr[pc++];
                    opCounters[op]++;
                    pendingEvents++;

                    // At most four units are taken per opcode, whatever the script asks for.
                    if (numToSteal > 4)
                        numToSteal = 4;
                    for (int i = 0; i < numToSteal; i++) {
                        int objectIndex = takeUnit(unit, damagedPlayer);
                        // A failed take skips that slot but still uses up one of the iterations.
                        if (objectIndex < 0)
                            continue;

                        if (placeNear) {
                            // Stolen units fan out from entry 0: slot s sits (s/2+1)*256 above it,
                            // even slots to the right and odd slots to the left. For example, slot
                            // 3 is 512 above and two steps to the left.
                            int clippingVal = (units[objectIndex * 24 + 17] / 2 + 1) << 8;
                            // The step is the mean of both sprite widths plus half of
                            // spriteInfo[26], then multiplied by 32 (<<10, /32). For example,
                            // widths 20 and 16 with spriteInfo[26] of 10 give (20+16+5)>>1 = 20,
                            // then 640.
                            int heightVal = (short) (unitTypes[(units[9] - 1) * 17 + 0]
                                    & 0xffff) * 11 + 4;
                            heightVal = GameEngine.spriteInfo[heightVal];
                            heightVal += GameEngine.spriteInfo[(short) (unitTypes[(units[objectIndex * 24 + 9] - 1) * 17 + 0]
                                    & 0xffff) * 11 + 4];
                            heightVal += GameEngine.spriteInfo[26] >> 1;
                            heightVal >>= 1;
                            heightVal <<= 10;
                            heightVal /= 32;

                            units[objectIndex * 24 + 1] = units[1]
                                    - clippingVal;
                            if (units[objectIndex * 24 + 17] % 2 == 0)
                                units[objectIndex * 24 + 0] = units[0] + heightVal
                                        * ((units[objectIndex * 24 + 17] >> 1) + 1);
                            else
                                units[objectIndex * 24 + 0] = units[0] - heightVal
                                        * ((units[objectIndex * 24 + 17] >> 1) + 1);
                        } else {
                            units[objectIndex * 24 + 21] |= 0x80;
                        }
                    }
                    break;
                }
                case 9: {
                    if (damagedPlayer)
                        arg0 = 1;
                    opCounters[op]++;
                    pendingEvents++;
                    // The upper 16 bits of playerInfo[3] are replaced and the lower 16 kept. For
                    // example, state 2 gives 0x0002xxxx.
                    playerInfo[3] &= 0xffff;
                    playerInfo[3] |= (arg1 << 16) & 0xffff0000;
                    respawnPlayer(arg0 == 1);
                    break;
                }

                case 10: {
                    int subtype = scr[pc++];
                    int unit = scr[pc++];
                    int param = scr[pc++];
                    if (damagedPlayer)
                        param = 1;
                    int index = findEnvObject(subtype);
                    if (index >= 0) {
                        opCounters[op]++;
                        pendingEvents++;
                        // remainingTargets drops only when the object was found.
                        remainingTargets--;
                        setObjectState(index, unit, param);
                    }
                    break;
                }

                case 12: {
                    int state = scr[pc++];
                    if (!damagedPlayer) {
                        opCounters[op]++;
                        pendingEvents++;
                        playerInfo[3] &= 0xffff;
                        playerInfo[3] |= (state << 16) & 0xffff0000;
                        // Without damage, the unit walks to the map centre through the target
                        // fields and flag 0x20; with damage, its x jumps there directly.
                        units[7] = (mapWidth >> 1) << 10;
                        units[8] = units[1];
                        units[21] |= 0x20;

                    } else {
                        units[0] = (mapWidth >> 1) << 10;
                    }

                    break;
                }
                case 13:
                    if (!damagedPlayer) {
                        adjustCounter(currentUnit, -0x05000);
                        dispatchAction(currentUnit, arg0);
                    }
                    break;
                case 14:
                    spawnBurst(arg0, arg1, arg2, arg3);
                    break;
                case 15: {
                    int state = scr[pc++];
                    int action = scr[pc++];
                    if (damagedPlayer)
                        state = 1;
                    opCounters[op]++;
                    pendingEvents++;
                    playerInfo[3] &= 0xffff;
                    playerInfo[3] |= (state << 16) & 0xffff0000;
                    applyPlayerAction(action);
                    break;
                }
                case 16:
                    resetLevelState(true);
                    break;
                case 17:
                    clearPauseFlag();
                    break;
                case 18:
                    if (!damagedPlayer) {
                        opCounters[op]++;
                        pendingEvents++;
                        spawnEnemyRow();
                    }
                    break;
                case 19: {
                    // arg0 packs map x in its high byte and map y in its low byte, each signed and
                    // then +1. For example, 0x0304 gives x 4 and y 5.
                    int mapX = (byte) (arg0 >> 8 & 0xff) + 1;
                    int mapY = (byte) (arg0 & 0xff) + 1;
                    int index = findUnit(mapY, mapX, 1);
                    if (!damagedPlayer && index >= 0) {
                        opCounters[op]++;
                        pendingEvents++;
                        placeUnit(0, 2, index, mapX, arg1, arg2, arg3);
                    }
                    break;
                }
                case 20:
                    if (!damagedPlayer) {
                        for (int i = 0; i < arg0; i++) {
                            opCounters[op]++;
                            pendingEvents++;
                        }
                        GameEngine.playSound(15);
                        GameEngine.playSoundRepeat(15);
                        spawnProjectile(units[0], units[1],
                                (byte) (unitTypes[(units[9] - 1) * 17 + 14] & 0xff), 0,
                                (short) ((units[6] & 0xffff0000) >> 16), arg0,
                                -1,
                                units[2] - 1, 1);
                    }
                    break;
                case 21: {
                    int horPos = arg0 + 1;
                    int verPos = 2;
                    int unitType = arg1;
                    // The arguments here are horizontal first and fixed vertical 2, unlike the
                    // y-first calls elsewhere.
                    int index = findUnit(horPos, verPos, unitType);
                    levelState[4] = index;

                    // The target lands on the far side of entry 0 from where the unit stands,
                    // offset by its scaled sprite width plus 256.
                    if (units[index * 24 + 0] < units[0])
                        units[index * 24 + 7] = units[0]
                                - ((GameEngine.spriteInfo[(short) (unitTypes[(units[9] - 1) * 17 + 0]
                                & 0xffff) * 11 + 4] << 10) / 32) - 256;
                    else
                        units[index * 24 + 7] = units[0]
                                + ((GameEngine.spriteInfo[(short) (unitTypes[(units[9] - 1) * 17 + 0]
                                & 0xffff) * 11 + 4] << 10) / 32) + 256;
                    // Bit 0x2 is counted off remainingTargets once and then cleared, so a second
                    // run does not count it again.
                    if ((units[index * 24 + 21] & 0x2) == 0x2) {
                        remainingTargets--;
                        units[index * 24 + 21] -= 0x2;
                    }
                    if (damagedPlayer)
                        units[index * 24 + 1] = units[1] - 512
                                - ((GameEngine.spriteInfo[(short) (unitTypes[(units[9] - 1) * 17 + 0]
                                & 0xffff) * 11 + 5] << 10) / 32);
                    else {
                        units[index * 24 + 8] = units[1] - 512
                                - ((GameEngine.spriteInfo[(short) (unitTypes[(units[9] - 1) * 17 + 0]
                                & 0xffff) * 11 + 5] << 10) / 32);
                        units[index * 24 + 21] |= 0x20;
                    }
                    units[index * 24 + 21] |= 0x10000;
                    units[index * 24 + 10] = unitTypes[(units[index * 24 + 9] - 1)
                            * 17 + 7];
                    units[index * 24 + 6] = 180;
                    // Only the upper half of field 15 is set to 0xf; the lower half is kept.
                    units[index * 24 + 15] &= 0x0000ffff;
                    units[index * 24 + 15] |= 0x000f0000;
                    units[index * 24 + 11] = unitTypes[(units[index * 24 + 9] - 1) * 17
                            + 8];
                    break;
                }
                case 23: {
                    int mapX1 = scr[pc++] + 1;
                    int mapY1 = scr[pc++] + 1;
                    int ut1 = scr[pc++];
                    int mapX2 = scr[pc++] + 1;
                    int mapY2 = scr[pc++] + 1;
                    int ut2 = scr[pc++];
                    int hor2 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                    int ver2 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                    int state = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                    if (damagedPlayer)
                        state = 1;
                    int index1 = findUnit(mapY1, mapX1, ut1);
                    int index2 = findUnit(mapY2, mapX2, ut2);
                    if (index1 >= 0 && index2 >= 0) {
                        opCounters[op]++;
                        pendingEvents++;
                        setUnitPosition(index1, mapX1, index2, mapX2, hor2,
                                ver2);
                        units[index1 * 24 + 10] = state;
                    }

                    break;
                }
                case 24:
                    if (!damagedPlayer) {
                        for (int i = 0; i < arg0; i++) {
                            opCounters[op]++;
                            pendingEvents++;
                        }

                        // The action speed and counters both scale with arg0, which is counted
                        // once per unit of arg0.
                        startUnitAction(currentUnit, true, arg0,
                                (short) ((units[currentUnit * 24 + 6] & 0xffff0000) >> 16),
                                2, 0);
                    }
                    break;
                case 25: {
                    int pri = scr[pc++];
                    int sec = scr[pc++];
                    if (damagedPlayer)
                        pri = 1;
                    // The operands are already consumed, so leaving early keeps pc aligned.
                    if (currentUnit < 0)
                        break;
                    opCounters[op]++;
                    pendingEvents++;
                    units[currentUnit * 24 + 10] = pri;
                    setObjectMode(sec);
                    break;
                }

                case 32: {
                    int unit = scr[pc++] + 1;
                    if (damagedPlayer)
                        break;
                    opCounters[op]++;
                    pendingEvents++;
                    int val = upgradeTable[playerInfo[2]][3];
                    // The table value is stored in both halves. For example, 300 becomes
                    // 0x012C012C.
                    playerInfo[15] = (short) val & 0xffff | (short) val << 16 & ~0xffff;
                    switch (unit) {
                        case 2:
                            updateMoveState(0, 1);
                            break;
                        case 3:
                            updateAttackState(0, 1);
                            break;
                        case 4:
                            updateSpecialState(0, 1);
                            break;
                        case 5:
                            updateGuardState(0, 1);
                            break;
                        case 10:
                            updateMoveState(0, 2);
                            break;
                    }
                    break;
                }
                case 33: {
                    int msg = scr[pc++] + 1;
                    // The operand byte is read before the damaged check so pc stays aligned.
                    if (damagedPlayer)
                        break;
                    String s = "";

                    // Messages 1..7 build "title: \n body"; any other value leaves the hint text
                    // empty.
                    switch (msg) {
                        case 1:
                            s = (GameEngine.getText(67)) + ": \n" + " " + (GameEngine.getText(0x20004));
                            break;
                        case 2:
                            s = (GameEngine.getText(74)) + ": \n" + " " + (GameEngine.getText(0x20008));
                            break;
                        case 3:
                            s = (GameEngine.getText(65)) + ": \n" + " " + (GameEngine.getText(0x20003));
                            break;
                        case 4:
                            s = (GameEngine.getText(69)) + ": \n" + " " + (GameEngine.getText(0x20005));
                            break;
                        case 5:
                            s = (GameEngine.getText(72)) + ": \n" + " " + (GameEngine.getText(0x20007));
                            break;
                        case 6:
                            s = (GameEngine.getText(75)) + ": \n" + " " + (GameEngine.getText(0x20009));
                            break;
                        case 7:
                            s = (GameEngine.getText(66)) + ": \n" + " " + (GameEngine.getText(0x20006));
                            break;

                    }
                    // The text is wrapped 30 pixels narrower than the screen.
                    hintLines = GameEngine.wrapText(s, fonts[3], screenWidth - 30, 0);
                    showDialog(-1, 0, -1);
                    playerInfo[9] = msg;
                    opCounters[op]++;
                    pendingEvents++;
                    break;
                }
                case 34: {
                    int y = scr[pc++];
                    y++;
                    int subnit = scr[pc++];
                    int p1 = scr[pc++];
                    int p2 = scr[pc++];
                    if (damagedPlayer)
                        p2 = 1;
                    opCounters[op]++;
                    pendingEvents++;
                    int index = findUnit(y, 2, subnit);
                    setObjectState(index, p1, p2);
                    break;
                }
                case 35: {
                    // Jump targets are absolute offsets into this script's bytes.
                    pc = arg0;
                    break;
                }
                case 36: {
                    // Conditional jumps pop one value and leave it popped whether or not they
                    // jump.
                    tos--;
                    if (task[tos] != 0)
                        pc = arg0;
                    break;
                }
                case 37: {
                    tos--;
                    if (task[tos] == 0)
                        pc = arg0;
                    break;
                }

                case 38: {
                    tos--;
                    if (task[tos] < arg0)
                        pc = arg1;
                    break;
                }
                case 39: {
                    tos--;
                    if (task[tos] > arg0)
                        pc = arg1;
                    break;
                }
                case 40: {
                    tos--;
                    if (task[tos] == arg0)
                        pc = arg1;
                    break;
                }
                case 41: {
                    tos--;
                    if (task[tos] != arg0)
                        pc = arg1;

                    break;
                }
                case 43:
                    if (pendingEvents > 0) {
                        scriptDone = true;
                        // pc is rewound to this opcode's own byte so it is fetched again next
                        // call; this works only because 43 has no operands. waitingForEnd also
                        // stops every other task until it is cleared.
                        pc--;
                        waitingForEnd = true;
                    }
                    break;

                case 44:
                    if (damagedPlayer) {
                        scriptDone = true;
                    } else {
                        // The operand n yields n times, resuming on call n+1. For example, 3
                        // yields three calls and continues on the fourth. A damaged player yields
                        // once and moves on.
                        arg0--;
                        if (arg0 >= 0) {
                            noInc = false;
                            scriptDone = true;
                        }
                    }
                    break;
                case 45:
                    if (!damagedPlayer) {
                        showPanel(arg0, arg1, arg2, true);
                        scriptDone = true;
                    }
                    break;
                case 48: {
                    if (arg0 == 1)
                        conditionFlag = true;
                    else
                        conditionFlag = false;
                    break;
                }
                case 49: {
                    createObject(arg0, arg1, true);
                    break;
                }
                case 50: {
                    int mapY = scr[pc++] + 1;
                    int subnit = scr[pc++];
                    int vMod = scr[pc++];
                    int index = findUnit(mapY, 2, subnit);
                    if (index >= 0)
                        units[index * 24 + 11] = (unitTypes[(units[index * 24 + 9] - 1)
                                * 17 + 8] * vMod) / 100;
                    scriptDone = true;

                    break;
                }
                case 51: {
                    boolean hMod = (arg0 & 0x1) == 0x1;
                    boolean vMod = (arg0 & 0x2) == 0x2;
                    if (hMod || vMod) {
                        // The test excludes both entry 0 and the -1 "no unit" value.
                        if (currentUnit > 0) {
                            // The target starts at the unit's own position, so an axis whose bit
                            // is not set stays put.
                            units[currentUnit * 24 + 7] = units[currentUnit * 24 + 0];
                            units[currentUnit * 24 + 8] = units[currentUnit * 24 + 1];
                            if (hMod) {
                                units[currentUnit * 24 + 7] = units[0];
                            }
                            if (vMod) {
                                units[currentUnit * 24 + 8] = units[1];
                            }
                            // With both bits set, the target is raised by the scaled height of
                            // entry 0's sprite.
                            if (hMod && vMod) {
                                units[currentUnit * 24 + 8] -= (GameEngine.spriteInfo[(short) (unitTypes[(units[9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10)
                                        / 32;
                            }

                            if (damagedPlayer)
                                units[currentUnit * 24 + 10] = unitTypes[(units[currentUnit * 24 + 9] - 1)
                                        * 17 + 7];
                            else {
                                units[currentUnit * 24 + 10] = 1;
                            }
                            units[currentUnit * 24 + 21] |= 0x20;
                            // Bit 2 also halts every script once the move is set up.
                            if ((arg0 & 0x4) == 0x4) {
                                units[currentUnit * 24 + 21] |= 0x40;
                                scriptsHalted = true;
                                scriptDone = true;
                            }
                        }
                    }
                    break;
                }
                case 52: {
                    int y = scr[pc++] + 1;
                    int s = scr[pc++];
                    int i = scr[pc++];
                    int v = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                    triggerEffect(s, y, 1 << i, v);
                    break;
                }
                case 54:
                    messageTypeFlag = scr[pc++] == 1;
                    break;
                case 55:
                    // This flag is inverted: byte 1 turns paging off.
                    pagedMessages = scr[pc++] != 1;
                    break;
                case 56: {
                    // This is the same three-byte value as opcode 45, read inline.
                    int arg5 = scr[pc++] << 16 & 0xff0000
                            | (short) ((scr[pc++] << 8) & 0xff00
                            | scr[pc++] & 0xff);
                    int dialogParam = scr[pc++];

                    if (!damagedPlayer) {
                        showDialog(arg5, dialogParam, -1);
                    }
                    break;
                }
                case 57:
                    closeDialog();
                    break;
                case 64: {
                    int arg5 = scr[pc++] << 16 & 0xff0000
                            | (short) ((scr[pc++] << 8) & 0xff00
                            | scr[pc++] & 0xff);
                    if (!damagedPlayer) {
                        startTalk(arg5);
                    }
                    break;
                }
                case 65: {
                    bonus2Enabled = scr[pc++] == 1;
                    break;
                }
                case 66: {
                    int flag = scr[pc++];
                    if (!damagedPlayer)
                        if (flag == 1)
                            bonus1Enabled = true;
                        else
                            bonus1Enabled = false;

                    break;
                }
                case 67: {
                    // byte bitfield
                    playerInfo[8] = ~(scr[pc++] << 1);
                    break;
                }
                case 68: {
                    // Both bytes are consumed even when damage skips the sound, keeping pc
                    // aligned.
                    int sound = scr[pc++];
                    boolean loop = scr[pc++] == 1;
                    if (!damagedPlayer) {
                        GameEngine.stopSound();
                        GameEngine.playSoundRepeat(sound);
                    }
                    break;
                }

                case 69: {
                    int sound = scr[pc++];
                    boolean loop = scr[pc++] == 1;
                    if (!damagedPlayer)
                        GameEngine.playSound(sound);
                    break;
                }
                case 70: {
                    // swap the positions of two units
                    int u1 = scr[pc++] + 1;
                    u1 = findUnit(u1, 2, scr[pc++]);
                    int u2 = scr[pc++] + 1;
                    u2 = findUnit(u2, 2, scr[pc++]);

                    int x = units[u1 * 24 + 0];
                    int y = units[u1 * 24 + 1];
                    units[u1 * 24 + 0] = units[u2 * 24 + 0];
                    units[u1 * 24 + 1] = units[u2 * 24 + 1];
                    units[u2 * 24 + 0] = x;
                    units[u2 * 24 + 1] = y;

                    break;
                }
                case 71: {
                    GameEngine.playSoundRepeat(4);
                    units[currentUnit * 24 + 21] |= 0x2000000;
                    break;
                }
                case 80:
                    // Opcode 80 pops its right-hand value, and 81 takes it from the operand; both
                    // then pop the left-hand value.
                    tos--;
                    arg0 = task[tos];
                    // falls through
                case 81: {
                    tos--;
                    arg1 = task[tos];
                    int val = 0;
                    // The result is the sign of left minus right, pushed back in place of the
                    // popped value. For example, 5 against 3 pushes 1.
                    if (arg1 > arg0)
                        val = 1;
                    else if (arg1 < arg0)
                        val = -1;
                    task[tos++] = val;
                    break;
                }
                default:
                    break;
            }
            // Resetting op to 0 makes the next iteration or call fetch a new opcode.
            if (noInc)
                op = 0;

        } while (!scriptDone);



        if (reachedEnd) {
            // Clearing the active flag makes runLevelScript skip this task until it is restarted.
            task[0] = 0;

            if (task[1] >= unitScriptStart
                    && task[1] < unitScriptStart + unitScriptCount) {
                // Only entries 1..19 are scanned, and only the first one with both 0x10 and 0x08
                // is finished.
                for (int i = 1; i < 20; i++) {
                    if ((units[i * 24 + 21] & 0x18) == 0x18) {
                        finishUnit(i);
                        break;
                    }
                }
            }
            // These checks run after the unit-script check, so one ending can trigger both.
            if (task[1] == levelState[5]) {
                onBackPressed();
                if (currentUnit >= 0)
                    finishUnit(currentUnit);
            } else if (task[1] == levelState[6])
                handleSecondaryScriptEnd();
            else if (task[1] == levelState[17])
                handleTertiaryScriptEnd();
        } else {
            // Only pc, op, arg0 and arg1 persist across a yield; arg2, arg3 and tos start from
            // task's stored values on the next call.
            task[2] = pc;
            task[3] = op;
            task[4] = arg0;
            task[5] = arg1;
        }
    }

}
