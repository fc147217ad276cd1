/*
 * Models one map sprite: its position, animation, equipment, stats, path following and drawing. It
 * shares map, camera, input and list state with every other unit through the static game board.
 * Position is held twice: pixelX/pixelY is the centre of the footprint, and tileCol/tileRow is its
 * top-left tile; snapToTile and centerOnTile convert between them. Working stats are rebuilt from
 * baseStats plus weapon and armour, so each change of level or equipment needs a later build. The
 * board must be assigned before the first full constructor call, because that constructor reads
 * the board's checkpoint and random source.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit implements GameTables {

    public boolean dead, alerted, hidden = false;
    public boolean fogged;
    /**
     * Shared by every unit; the full constructor reads checkpointId and random from it, so it must
     * be set first.
     */
    public static Board game;
    public int speed = 3;
    public byte ownerIndex, animStep = 0;
    public int offset;
    public int pixelX, pixelY;
    public int labelY;
    /**
     * tileCol/tileRow is the top-left tile of a tileWidth by tileHeight footprint; gridCol/gridRow
     * is the single tile holding the pixel position, set by updateTile.
     */
    public int tileCol, tileRow, gridCol, gridRow, tileWidth, tileHeight;
    public int type, frame, lastFrame, scriptId, health = 10000, deathScript = 10000, power = 10000, skillPoints, statPoints;
    public Stats baseStats, stats;
    public String name = null;
    public Item weapon, armour;
    public int returnX, returnY, team;
    /**
     * halfWidth/halfHeight give the collision box used by canMoveTo. pathDelay counts down the
     * ticks left in the current path step, which starts at pathStartX/pathStartY.
     */
    public int yOffset, arcSize = 0, halfWidth, halfHeight, pathDelay, pathStartX, pathStartY;
    public boolean moving, aggressive, turnReady;
    /**
     * Pairs of (column delta, row delta) bytes, consumed two at a time by followPath.
     */
    public byte[] path;
    /**
     * Ring of ten (x, y) pairs; historyIndex is the next slot to overwrite, which chase reads as
     * the oldest stored position.
     */
    public int[] history;
    public int frameTimer, historyIndex, idleCount, pathIndex;
    public byte[] route;
    public boolean pathChecked;
    public int cost;
    /** Steps the last move took. */
    public int movedSteps;

    public Unit(int xCoord, int yCoord, int type, int scriptId, byte owner, boolean military, int health, int deathScript, int power) {

        ownerIndex = owner;
        alerted = false;
        dead = false;
        this.type = type;
        this.scriptId = scriptId;
        this.frame = 0;
        this.animStep = 0;
        aggressive = military;
        this.health = health;
        this.deathScript = deathScript;
        this.power = power;
        team = 1;

        // These placeholders are replaced: baseStats is scaled below, and stats is rebuilt from
        // it.
        stats = new Stats(this);
        baseStats = new Stats(this);

        baseStats.attach(this);

        // A negative checkpoint maps to -d-1, so -1 becomes 0 and -3 becomes 2. The result is
        // never negative.
        int level = game.checkpointId;
        if (level < 0) {
            level = -level - 1;
        }

        // Types 0 to 3 get fixed starting equipment below and skip scaling. For example, level 2
        // adds 4 to stats 9..13, and level 4 uses factor 3, adding 12.
        if (this.type != 0 && this.type != 1 && this.type != 2 && this.type != 3) {

            // The level is stored before the reduction at level 9 and above, so level 10 is
            // recorded as 10 but adds only 8 to each stat.
            baseStats.values[8] = level;

            int factor = 2;
            if (level == 4) {
                factor = 3;
            }
            if (level >= 9) {
                factor = 1;
                level -= 2;
            }
            for (int stat = 9; stat <= 13; ++stat) {
                baseStats.values[stat] += factor * level;
            }
            // Only skills the unit already has, meaning a positive value, gain the level bonus.
            for (int skillStat = 40; skillStat <= 56; ++skillStat)
                if (baseStats.values[skillStat] > 0) {
                    baseStats.values[skillStat] += level;
                }

        }

        // The switch below assigns weapon and armour, so at this point both are still unset; reset
        // and refreshStats rebuild with them later.
        stats = baseStats.build(this, this.weapon, this.armour);

        // Sets the footprint, the collision half sizes and the starting frame per type. Any type
        // not listed gets a 2x2 footprint with a frame from game.random(4).
        switch (this.type) {

            case 0:

                halfWidth = 10;
                halfHeight = 10;
                pixelX = xCoord;
                pixelY = yCoord;
                tileWidth = 1;
                tileHeight = 1;
                team = 0;

                armour = new Item(0);
                weapon = new Item(12);
                name = names[this.type];

            break;

            case 1:

                halfWidth = 10;
                halfHeight = 10;
                pixelX = xCoord;
                pixelY = yCoord;
                tileWidth = 1;
                tileHeight = 1;

                armour = new Item(3);
                weapon = new Item(18);
                name = names[this.type];

            break;

            case 2:

                halfWidth = 10;
                halfHeight = 10;
                pixelX = xCoord;
                pixelY = yCoord;
                tileWidth = 1;
                tileHeight = 1;

                armour = new Item(6);
                weapon = new Item(24);
                name = names[this.type];

            break;

            case 3:

                halfWidth = 10;
                halfHeight = 10;
                pixelX = xCoord;
                pixelY = yCoord;
                tileWidth = 1;
                tileHeight = 1;

                armour = new Item(9);
                weapon = new Item(30);
                name = names[this.type];

            break;

            case 4:

                halfWidth = 33;
                halfHeight = 10;
                pixelX = xCoord;
                pixelY = yCoord;
                this.frame = (byte) game.random(4);
                tileWidth = 3;
                tileHeight = 3;
                name = names[this.type];

            break;

            case 5:

                halfWidth = 20;
                halfHeight = 10;
                pixelX = xCoord;
                pixelY = yCoord;
                this.frame = 3;
                tileWidth = 1;
                tileHeight = 1;
                name = names[this.type];

            break;

            case 9:

                halfWidth = 33;
                halfHeight = 10;
                pixelX = xCoord;
                pixelY = yCoord;
                this.frame = (byte) game.random(4);
                tileWidth = 2;
                tileHeight = 2;
                name = names[this.type];

            break;

            case 12:

                halfWidth = 33;
                halfHeight = 10;
                pixelX = xCoord;
                pixelY = yCoord;
                this.frame = (byte) game.random(4);
                this.moving = true;
                animStep = (byte) game.random(3);
                tileWidth = 2;
                tileHeight = 2;
                name = names[this.type];

            break;

            case 16:
                halfWidth = 33;
                halfHeight = 10;
                pixelX = xCoord;
                pixelY = yCoord;
                this.frame = 0;
                tileWidth = 1;
                tileHeight = 1;
                name = names[this.type];

            break;

            case 17:

                halfWidth = 33;
                halfHeight = 10;
                pixelX = xCoord;
                pixelY = yCoord;
                this.frame = (byte) game.random(4);
                tileWidth = 3;
                tileHeight = 3;
                name = names[this.type];

            break;

            default:

                halfWidth = 33;
                halfHeight = 10;
                pixelX = xCoord;
                pixelY = yCoord;
                this.frame = (byte) game.random(4);
                tileWidth = 2;
                tileHeight = 2;
                name = names[this.type];

            break;

        }
        // lastFrame is still 0, so if frame differs, the first animate call resets animStep and
        // this timer.
        frameTimer = GameTables.frameTicks[this.type][this.frame];
    }

    /**
     * Type, position, name and equipment keep their defaults until set, for instance by load.
     */
    public Unit(){
        alerted = false;
        animStep = 0;
        halfWidth = 10;
        halfHeight = 10;
        team = 0;

        stats = new Stats(this);
        baseStats = new Stats(this);
    }

    /**
     * The occupancy grid and gridCol/gridRow are refreshed only while the owning actor state is 0.
     */
    public final void refreshTile() {

        snapToTile();
        if (game.actorStates[ownerIndex] == 0) {
            markOccupancy();
            updateTile();
        }

    }

    /**
     * The 46 fixed bytes are the sum of the fields save writes: eleven single bytes, six ints of
     * four bytes and two item indexes of four bytes. The name bytes and the stats block follow
     * them.
     */
    public final int getSaveSize() {

        int nameLength = game.textRenderer.getUtf8Bytes(this.name).length;

        return (46 + nameLength + Stats.baseSize());
    }

    /**
     * The byte layout must match load exactly. Type, scriptId, skillPoints, frame, footprint sizes
     * and name length are each cut to one byte.
     */
    public final void save(byte[] data, int index) {

        data[index] = (byte) this.type;
        index = index + 1;
        data[index] = (byte) this.scriptId;
        index = index + 1;
        game.writeInt(statPoints, data, index);
        index = index + 4;
        data[index] = (byte) skillPoints;
        index = index + 1;
        // The weapon and armour are stored as their position in the equipment list, so a restored
        // unit points at the same list entries.
        game.writeInt(game.equipment.indexOf(weapon), data, index);
        index = index + 4;
        game.writeInt(game.equipment.indexOf(armour), data, index);
        index = index + 4;
        data[index] = (byte) (this.dead ? 1 : 0);
        index = index + 1;
        data[index] = (byte) this.frame;
        index = index + 1;
        game.writeInt(pixelX, data, index);
        index = index + 4;
        game.writeInt(pixelY, data, index);
        index = index + 4;
        data[index] = (byte) (aggressive ? 1 : 0);
        index = index + 1;
        data[index] = ownerIndex;
        index = index + 1;
        game.writeInt(team, data, index);
        index = index + 4;
        game.writeInt(this.health, data, index);
        index = index + 4;
        game.writeInt(deathScript, data, index);
        index = index + 4;
        game.writeInt(power, data, index);
        index = index + 4;
        data[index] = (byte) tileWidth;
        index = index + 1;
        data[index] = (byte) tileHeight;
        index = index + 1;

        byte[] nameBytes = game.textRenderer.getUtf8Bytes(this.name);
        data[index] = (byte) nameBytes.length;
        index = index + 1;
        for (int i = 0; i < nameBytes.length; ++i) {

            data[index] = nameBytes[i];
            index = index + 1;

        }

        // Only base stats are stored; load rebuilds the derived stats from them and the equipment.
        baseStats.save(data, index);
    }

    /**
     * Reads fields in the same order as save. Single bytes come back signed, so values above 127
     * return negative.
     */
    public final void load(byte[] data, int index) {

        type = data[index];
        index = index + 1;
        scriptId = data[index];
        index = index + 1;
        statPoints = game.readInt(data, index);
        index = index + 4;
        skillPoints = data[index];
        index = index + 1;

        // If the stored index has no matching list entry, elementAt throws and the item becomes
        // null.
        try {
            weapon = (Item) game.equipment.elementAt(game.readInt(data, index));
        } catch (Exception e) {
            weapon = null;
        }
        index = index + 4;
        try {
            armour = (Item) game.equipment.elementAt(game.readInt(data, index));
        } catch (Exception e) {
            armour = null;
        }
        index = index + 4;
        dead = data[index] != 0;
        index = index + 1;
        frame = data[index];
        index = index + 1;
        pixelX = game.readInt(data, index);
        index = index + 4;
        pixelY = game.readInt(data, index);
        index = index + 4;
        aggressive = data[index] != 0;
        index = index + 1;
        ownerIndex = data[index];
        index = index + 1;
        team = game.readInt(data, index);
        index = index + 4;
        health = game.readInt(data, index);
        index = index + 4;
        deathScript = game.readInt(data, index);
        index = index + 4;
        power = game.readInt(data, index);
        index = index + 4;
        tileWidth = data[index];
        index = index + 1;
        tileHeight = data[index];
        index = index + 1;
        // The length byte is signed, so only names of up to 127 UTF-8 bytes round-trip.
        byte nameBytes[] = new byte[data[index]];
        index = index + 1;
        for (int i = 0; i < nameBytes.length; ++i) {

            nameBytes[i] = data[index];
            index = index + 1;

        }
        name = game.textRenderer.decodeUtf8(nameBytes);
        baseStats.load(data, index);
        // Derived stats are not stored, so they are rebuilt here from the loaded base and
        // equipment.
        stats = baseStats.build(this, this.weapon, this.armour);
    }

    /**
     * Advances one tick of sprite animation. Dead units are frozen, except type 7.
     */
    public final void animate() {

        if (dead && type != 7) {
            return;
        }
        // Any change of frame restarts from the type's starting step and reloads that frame's tick
        // count.
        if (frame != lastFrame) {

            animStep = (byte) GameTables.unitFrames[type][12];
            lastFrame = frame;
            frameTimer = GameTables.frameTicks[type][frame];

        }
        if (moving) {
            // With a tick count of 3, the step advances on every third call.
            if (--frameTimer <= 0) {

                animStep = (byte) (animStep + 1);
                // Reaching the end of the offset strip wraps to step 0. Frames 4 and up play once,
                // then fall back to the matching base frame (frame minus 4) and stop.
                if (animStep == GameTables.frameOffsetX[type][frame].length) {
                    if (frame >= 4) {
                        frame -= 4;
                        moving = false;
                    }
                    animStep = 0;
                }
                frameTimer = GameTables.frameTicks[type][frame];

            }

        } else {

            // Type 12 never rests; it is switched back to moving on the next tick.
            if (type == 12) {
                moving = true;
            }
            animStep = (byte) GameTables.unitFrames[type][12];
            frameTimer = GameTables.frameTicks[type][frame];

        }
    }

    public final void placeMarkers(int tileColumn, int tileRow) {

        int markerX = tileColumn * 16 + 8;
        int markerY = tileRow * 16 + 8;
        // Distance and angle from the unit to the centre of the target tile set the direction used
        // to place side markers.
        int distance = game.integerSqrt((markerX - pixelX) * (markerX - pixelX) + (markerY - pixelY) * (markerY - pixelY));
        short angle = (short) game.trig.asin((markerX - pixelX) * game.trig.scale() / distance);

        int x = tileColumn * 16 + 8;
        int y = tileRow * 16 + 8;
        Bomb marker = new Bomb(this, x, y, 0);
        if (!marker.done) {
            game.addEvent(marker);
        }

        // Number of markers laid out to both sides of the target tile.
        int count = (stats.values[GameTables.SKILLS[11][3]] - 1) / GameTables.SKILLS[11][4];

        // Markers are laid one tile (16 pixels) apart, at right angles to that direction. With
        // count 7, this loop adds two markers, at 16 and 32 pixels on one side, with fourth
        // arguments 0 and 2.
        for (int i = 1; i < count / 2; ++i) {

            int sideX = x + i * 16 * game.trig.cos((short) (angle + 90)) / game.trig.scale();
            int sideY = y + i * 16 * game.trig.sin((short) (angle + 90)) / game.trig.scale();
            marker = new Bomb(this, sideX, sideY, (i - 1) * 2);
            if (!marker.done) {
                game.addEvent(marker);
            }

        }
        // The other side, with count 7, also gets two markers, whose fourth arguments end as 1 and
        // 3 when the first Bomb is not done.
        for (int i = 1; i < (count - 1) / 2; ++i) {

            int sideX = x + i * 16 * game.trig.cos((short) (angle - 90)) / game.trig.scale();
            int sideY = y + i * 16 * game.trig.sin((short) (angle - 90)) / game.trig.scale();
            marker = new Bomb(this, sideX, sideY, i + count / 2 + 1);
            if (!marker.done) {
                marker = new Bomb(this, sideX, sideY, (i - 1) * 2 + 1);
            }
            game.addEvent(marker);

        }

    }

    /**
     * Direct control and following happen only when followPath reports no active path: wander
     * reads input when there is no leader, otherwise chase trails the leader.
     */
    public final void advance(Unit leader) {

        recordHistory();
        if (followPath(speed)) {
            if (leader == null) {
                wander();
            } else {
                chase(leader);
            }
        }
    }

    public final void initHistory() {
        // Ten position entries; the first historyLength are seeded with the current position.
        history = new int[20];
        // Entries past historyLength stay 0 until written.
        historyIndex = 0;
        for (int i = 0; i < game.historyLength; ++i) {
            history[i * 2] = pixelX;
            history[i * 2 + 1] = pixelY;
        }

    }

    public final void recordHistory() {

        if (history != null) {
            // Compares against the most recent entry, wrapping slot -1 to slot 9, so a unit
            // standing still does not fill the ring.
            int index = historyIndex - 1;
            if (index < 0) {
                index = 9;
            }
            if (history[index * 2] != pixelX || history[index * 2 + 1] != pixelY) {
                history[historyIndex * 2] = pixelX;
                history[historyIndex * 2 + 1] = pixelY;
                historyIndex = historyIndex + 1;
                // history.length / 2 is 10, so the index cycles through 0..9.
                if (historyIndex >= history.length / 2) {
                    historyIndex = 0;
                }

            }
        } else {
            initHistory(); // first use, create it.
        }

    }

    public final void chase(Unit leader) {

        // leader.historyIndex points at the slot written longest ago, so the follower trails up to
        // ten recorded moves behind.
        int dx = leader.history[leader.historyIndex * 2] - pixelX;
        int dy = leader.history[leader.historyIndex * 2 + 1] - pixelY;

        moving = true;

        // Only one axis moves per call, x first, at most 4 pixels. For example, dx -10 and dy 5
        // give frame 0 and move x by -4 only.
        if (dx != 0) {
            if (dx < 0) {
                frame = 0;
                dx = Math.max(dx, -4);
            } else {
                frame = 1;
                dx = Math.min(dx, 4);
            }
            dy = 0;
        } else {
            if (dy != 0) {
                if (dy < 0) {
                    frame = 2;
                    dy = Math.max(dy, -4);
                } else {
                    frame = 3;
                    dy = Math.min(dy, 4);
                }
            } else {
                moving = false;
            }
        }
        pixelX += dx;
        pixelY += dy;

    }

    /** A sprite that is neither in the party nor an enemy actor walks the path a script gave it. */
    public final void updateAi() {
        if (!game.playerUnits.contains(this) && !game.activeActors.contains(this)) {
            followPath(speed);
        }
    }

    public final void checkAlarm() {

        // Enemy actors whose owner state is nonzero take no part.
        if (team != 0 && game.actorStates[ownerIndex] != 0) {
            return;
        }
        if (!dead) {
            int dx = pixelX - game.player.pixelX;
            int dy = pixelY - game.player.pixelY;
            // Alerting is checked only when no path is being followed. 256 * r * r equals (16r)
            // squared, so a radius of 3 tiles alerts within 48 pixels.
            if (followPath(speed)) {
                int alertRadius = stats.values[17];
                if (game.gameState == 5 && aggressive && dx * dx + dy * dy < 256 * alertRadius * alertRadius) {
                    alerted = true;
                    game.enemyTurn = true;
                    game.alertUnitType = type;
                }
            }
        }
    }

    public final void updateTile() {

        // The -1 places a pixel on a 16-pixel boundary in the tile before it: x 16 gives column 0,
        // and x 17 gives column 1.
        gridCol = (pixelX - 1) / 16;
        gridRow = (pixelY - 1) / 16;

    }

    public final void wander() {

        // followPath sets skipMove while walking a path; the flag drops exactly one input move and
        // is cleared here.
        if (game.skipMove == true) {
            game.skipMove = false;
            return;
        }

        int newX = pixelX;
        int newY = pixelY;

        moving = true;

        // Left wins over right, right over up and up over down when several keys are active. Each
        // move is 4 pixels.
        if (game.leftHeld || game.leftHit) {
            frame = 0;
        } else if (game.rightHeld || game.rightHit) {
            frame = 1;
        } else if (game.upHeld || game.upHit) {
            frame = 2;
        } else if (game.downHeld || game.downHit) {
            frame = 3;
        } else {
            moving = false;
            return;
        }
        newX += dirDx(frame) * 4;
        newY += dirDy(frame) * 4;

        // Clearing its own tiles first stops the unit blocking itself in canMoveTo. markOccupancy
        // then re-marks either the new or the unchanged tiles.
        clearOccupancy();

        if (canMoveTo(newX, newY)) {
            pixelX = newX;
            pixelY = newY;
            snapToTile();
        } else {
            moving = false;
        }

        markOccupancy();

    }

    /**
     * Taking frame % 4 gives the one-shot frames 4..7 the same directions as 0..3: 0 is left, 1
     * right, 2 up, 3 down.
     */
    public final int dirDx(int frame) {
        switch (frame % 4) {
            case 0:
                return -1;
            case 1:
                return 1;
        }
        return 0;
    }

    public final int dirDy(int frame) {
        switch (frame % 4) {
            case 2:
                return -1;
            case 3:
                return 1;
        }
        return 0;
    }

    public final void centerOnTile() {
        // The inverse of snapToTile. For example, tileCol 3 with width 2 gives 48 + 16 = 64, and
        // (64 - 16) / 16 gives 3 back.
        pixelX = tileCol * 16 + tileWidth * 16 / 2;
        pixelY = tileRow * 16 + tileHeight * 16 / 2;

    }

    public final void snapToTile() {
        // Integer division truncates toward zero.
        tileCol = (pixelX - tileWidth * 16 / 2) / 16;
        tileRow = (pixelY - tileHeight * 16 / 2) / 16;

    }

    public final void clearOccupancy() {
        for (int i = 0; i < tileWidth; ++i) {
            for (int j = 0; j < tileHeight; ++j) {
                // Writes 0 over the whole footprint, whatever value the cell held before.
                game.blockedTiles[tileRow + j][tileCol + i] = 0;
            }
        }

    }

    public final void markOccupancy() {
        for (int i = 0; i < tileWidth; ++i) {
            for (int j = 0; j < tileHeight; ++j) {
                // canMoveTo treats any nonzero cell as blocked.
                game.blockedTiles[tileRow + j][tileCol + i] = -1;
            }
        }

    }

    public final void setPath(byte[] path) {
        this.path = path;
        // Starting at -2 means the first step lands on index 0. A zero delay makes the next
        // followPath call take that step at once, from the current position stored in
        // returnX/returnY.
        pathIndex = -2;
        pathDelay = 0;
        returnX = pixelX;
        returnY = pixelY;
    }

    /**
     * Returns true only when there is nothing to follow, either because the unit is dead or has no
     * path. The call that finishes a path still returns false. step is the number of ticks per
     * tile.
     */
    public final boolean followPath(int step) {

        if (dead) {
            return true;
        }
        moving = true;
        if (path == null) {
            // null path, okay.
            updateTile();
            if (type != 12) {
                moving = false;
            }
            return true;
        }

        // Tells wander to skip one input move while a path is active.
        game.skipMove = true;

        if (--pathDelay <= 0) {
            pathDelay = step;
            pathIndex += 2;
            // At the end, the unit lands exactly on the last target. Its occupancy was already
            // marked when that step began.
            if (pathIndex >= path.length) {
                pixelX = returnX;
                pixelY = returnY;
                path = null;
                return false;
            }

            // Each step starts from the previous target, snapping out any rounding left by the
            // interpolation.
            pathStartX = returnX;
            pathStartY = returnY;

            pixelX = pathStartX;
            pixelY = pathStartY;

            clearOccupancy();

            // When the unit is off the camera view, widened by its footprint, every remaining
            // delta is applied at once instead of being animated.
            if (pathChecked) {
                int col = tileCol;
                int row = tileRow;
                int offsetX = game.cameraX / 16 - tileWidth;
                int viewWidth = (game.cameraX + 222) / 16 + tileWidth;
                int offsetY = game.cameraY / 16 - tileHeight;
                int viewHeight = (game.cameraY + 302) / 16 + tileHeight + 2;
                if (col < offsetX || col > viewWidth || row < offsetY
                        || row > viewHeight) {
                    // We are out of view. Finish path now.
                    while (pathIndex < path.length) {
                        tileCol += path[pathIndex];
                        tileRow += path[pathIndex + 1];
                        pathIndex += 2;
                    }
                    path = null;
                    centerOnTile();
                    markOccupancy();
                    updateTile();
                    pathDelay = 0;
                    return false;
                }
            }

            tileCol += path[pathIndex];
            tileRow += path[pathIndex + 1];
            returnX = tileWidth * 16 / 2 + tileCol * 16;
            returnY = tileHeight * 16 / 2 + tileRow * 16;
            markOccupancy();
            updateTile();

            // Facing follows the step: a negative column delta is frame 0, a positive one frame 1,
            // a negative row delta frame 2, and anything else frame 3.
            if (path[pathIndex] < 0) {
                frame = 0;
            } else if (path[pathIndex] > 0) {
                frame = 1;
            } else if (path[pathIndex + 1] < 0) {
                frame = 2;
            } else {
                frame = 3;
            }
        } else {
            // Calculate position.
            pixelX = pathStartX + (returnX - pathStartX) * (step - pathDelay)
                    / step;
            pixelY = pathStartY + (returnY - pathStartY) * (step - pathDelay)
                    / step;
        }

        return false;
    }

    public final boolean canMoveTo(int xCoord, int yCoord) {
        // The frame's bounding box must first lie fully inside the map's pixel area.
        if (xCoord >= GameTables.boundsOrigin[type][frame][0]
                && xCoord
                + GameTables.boundsSize[type][frame][0]- GameTables.boundsOrigin[type][frame][0] < game.mapWidth * 16
                && yCoord >= GameTables.boundsOrigin[type][frame][1]
                && yCoord
                + GameTables.boundsSize[type][frame][1]- GameTables.boundsOrigin[type][frame][1] < game.mapHeight * 16) {

            // Every tile touched by the collision box must be free. For example, halfWidth 10 at x
            // 40 checks columns 1 to 3.
            int startX = (xCoord - halfWidth) / 16;
            int endX = (xCoord + halfWidth) / 16;
            int startY = (yCoord - halfHeight) / 16;
            int endY = (yCoord + halfHeight) / 16;

            for (int row = startY; row <= endY; ++row) {
                for (int col = startX; col <= endX; ++col) {
                    if (game.blockedTiles[row][col] != 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public final int screenX() {
        // The 9 is a fixed screen margin; offset pushes the sprite along its facing direction, and
        // handleAction shrinks it for type 12.
        return 9 + pixelX - game.cameraX - GameTables.boundsOrigin[type][frame][0]
                + dirDx(frame) * offset;
    }

    public final int screenY() {
        return 9 + pixelY - game.cameraY - GameTables.boundsOrigin[type][frame][1]
                + dirDy(frame) * offset;
    }

    public final int width() {
        return GameTables.boundsSize[type][frame][0];
    }

    public final int height() {
        return GameTables.boundsSize[type][frame][1];
    }

    public final void draw(Graphics g) {

        drawAt(g, screenX(), screenY());

    }

    public final void drawAt(Graphics g, int x, int y) {

        // Enemy actors whose owner state is nonzero are not drawn.
        if (hidden || (dead && type != 7) || (team != 0 && game.actorStates[ownerIndex] != 0)) {
            return;
        }
        int drawX = x;
        int drawY = y;
        int drawWidth = width();
        int drawHeight = height();
        // The clip limits the draw to one frame cell of the sprite sheet.
        g.setClip(drawX, drawY, drawWidth, drawHeight);
        // Right-facing frames 1 and 5 reuse the strip of frames 0 and 4, drawn with transform 2
        // (Sprite.TRANS_MIRROR); the anchor 20 is TOP | LEFT.
        if (frame == 1 || frame == 5) {
            g.drawRegion(
                    game.images[GameTables.unitFrames[type][frame]],
                    GameTables.frameOffsetX[type][frame - 1][animStep] * drawWidth,
                    GameTables.frameOffsetY[type][frame - 1][animStep] * drawHeight,
                    drawWidth, drawHeight, 2, drawX,
                    drawY, 20);
        } else {
            // Types 0, 8 and 16 at rest facing down show the sheet's first cell.
            if ((type == 0 || type == 8 || type == 16)
                    && frame == 3 && !moving) {
                g.drawImage(game.images[GameTables.unitFrames[type][frame]], drawX,
                        drawY, 20);
            } else {
                // Shifting the whole image left and up by the cell position brings the wanted cell
                // into the clip.
                g.drawImage(
                        game.images[GameTables.unitFrames[type][frame]],
                        drawX - GameTables.frameOffsetX[type][frame][animStep] * drawWidth,
                        drawY - GameTables.frameOffsetY[type][frame][animStep] * drawHeight, 20);
            }
        }

    }

    /**
     * Draws only for dead units, except type 7, which is drawn as if alive.
     */
    public final void drawMarker(Graphics g) {

        if (dead) {
            if (type == 7) {
                draw(g);
                return;
            }
            if (fogged) {
                return;
            }
            if (game.comboDone[8] != 0) {
                switch (GameTables.unitFrames[type][11]) {
                    case 1:
                        g.setColor(150, 0, 0);
                        break;
                    case 2:
                        g.setColor(0, 100, 0);
                        break;
                }
                // The ellipse under the body grows by 1 pixel per call up to max(tileWidth, 2) *
                // 16, so a 1x1 unit stops at 32.
                if (GameTables.unitFrames[type][11] == 1 || GameTables.unitFrames[type][11] == 2) {
                    g.fillArc(pixelX - arcSize / 2 - game.cameraX + 9, pixelY
                            - game.cameraY + 9 - arcSize / 4, arcSize, arcSize / 2,
                            0, 360);
                    if (arcSize < Math.max(tileWidth, 2) * 16) {
                        ++arcSize;
                    }
                }
            }
            g.drawImage(game.images[GameTables.unitFrames[type][8]], pixelX
                    - game.cameraX + 9, pixelY - game.cameraY + 9,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public final void drawIcon(Graphics g) {

        if (dead || (team != 0 && game.actorStates[ownerIndex] != 0)) {
            return;
        }
        yOffset = 0;
        // -1 means the type has no icon; icon 2 is drawn 16 pixels lower than the others.
        int index = GameTables.rgbIndex[type];
        if (index != -1) {
            if (index == 2) {
                yOffset = 16;
            }
            try {
                // Centred horizontally on the unit, 3 pixels above its position, with alpha
                // processed. Any exception from the draw is swallowed.
                g.drawRGB(game.spriteTable[index], 0,
                        GameTables.rgbSize[index][0], 9 + pixelX
                        - game.cameraX
                        - GameTables.rgbSize[GameTables.rgbIndex[type]][0] / 2, 9
                        + pixelY
                        - game.cameraY
                        - 3 + yOffset,
                        GameTables.rgbSize[GameTables.rgbIndex[type]][0],
                        GameTables.rgbSize[GameTables.rgbIndex[type]][1], true);
            } catch (Exception e) {
                return;
            }

        }

    }

    public final void updateLabelY() {
        labelY = pixelY - GameTables.boundsOrigin[type][frame][1] / 2;
    }

    /**
     * Action 1 walks the path at 6 ticks per tile. Action 2 waits for the current one-shot
     * animation to end.
     */
    public final void handleAction(int actionType, int param1, int param2) {

        switch (actionType) {
            case 1:
                // True arrives on the call after the path ends. The command menu opens only for a
                // human-controlled team with just this action queued.
                if (followPath(6)) {
                    stop();
                    game.actionState = 0;
                    if (game.teamIsAi[game.currentTeam] == 0
                            && game.actionQueue.size() == 1) {
                        game.showCommandMenu();
                    }
                }
                break;
            case 2:
                // Type 12 is held on its tile centre while its offset shrinks by 2 per call.
                if (type == 12) {
                    centerOnTile();
                    if (offset > 0) {
                        offset -= 2;
                    }
                }
                if (!moving) {
                    if (type == 12) {
                        offset = 0;
                    }
                    game.actionState = 0;
                    // Returns a one-shot frame (4..7) to its base facing.
                    frame = frame % 4;
                }
                break;
            default:
                return;
        }
    }

    public final void stop() {

        moving = false;
        path = null;
        route = null;
        // The range shown on screen is reset from stat 2, the same stat that resetTurn refills and
        // canAct requires above 0.
        game.targetRange = getStat(2);
        game.shownRange = 0;
        game.isShowingRange = false;

    }

    /**
     * Clamps stat 0 to the range 0..stat 14 and returns the change actually applied. For example,
     * 30 of 40 plus 25 gives 40 and returns 10. Only the derived stats change, so the next build
     * from baseStats recomputes this value.
     */
    public final int changeHealth(int healthChange) {

        int oldHealth = stats.values[0];
        stats.values[0] += healthChange;

        if (stats.values[0] > stats.values[14]) {
            stats.values[0] = stats.values[14];
        }
        if (stats.values[0] <= 0) {
            stats.values[0] = 0;
        }

        return (stats.values[0] - oldHealth);

    }

    public final void addExperience(int amount) {

        baseStats.values[7] += amount;

        // Keep levelling up while the gathered experience covers the next threshold.
        while (true) {

            // Thresholds grow by 1.5 times per level, with integer division: level 0 needs 50,
            // level 1 needs 125, level 2 needs 237 and level 3 needs 405.
            int neededExperience = 50;
            int step = 50;

            for (int i = 0; i < baseStats.values[8]; ++i) {

                step = step * 3 / 2;
                neededExperience += step;

            }
            if (baseStats.values[7] < neededExperience) {
                return;
            }

            // Each level gives 5 stat points and 1 skill point; derived stats are not rebuilt
            // here.
            ++baseStats.values[8];
            statPoints += 5;
            ++skillPoints;

        }

    }

    /**
     * Revives the unit, rebuilds its stats, aligns its pixel position to its footprint centre and
     * refills its turn.
     */
    public final void reset() {

        dead = false;
        hidden = false;
        fogged = false;
        stats = baseStats.build(this, weapon, armour);
        snapToTile();
        centerOnTile();
        updateTile();
        resetTurn();

    }

    public final String toString() {

        // Uses the type's table name rather than the name field.
        return GameTables.names[type];

    }

    public final void pathTo(int selectionX, int selectionY) {

        // When the chosen tile holds another unit, the target is replaced by the cheapest cell of
        // distanceGrid inside a window around that unit's footprint. The window is widened up and
        // left by this unit's size minus one and clamped to the grid.
        Unit target = game.findUnitAt(selectionX, selectionY);
        if (target != null && target != this) {
            // Select nearest spot to move to.
            // Modify x, y.
            int bestCost = 30000;
            int bestCol = 0, bestRow = 0;
            int start = Math.max(target.tileCol - (tileWidth - 1) - game.originX, 0);
            int end = Math.min(target.tileCol + (target.tileWidth - 1) - game.originX,
                    game.distanceGrid[0].length - 1);
            int top = Math
                    .max(target.tileRow - (tileHeight - 1) - game.originY, 0);
            int bottom = Math.min(target.tileRow + (target.tileHeight - 1) - game.originY,
                    game.distanceGrid.length - 1);
            for (int row = top; row <= bottom; ++row) {
                for (int col = start; col <= end; ++col) {
                    cost = game.distanceGrid[row][col];
                    // Strict less-than keeps the first cheapest cell in row-major order. If every
                    // cell costs 30000 or more, the grid origin is used.
                    if (cost < bestCost) {
                        bestCost = cost;
                        bestCol = col;
                        bestRow = row;
                    }
                }
            }
            selectionX = bestCol + game.originX;
            selectionY = bestRow + game.originY;
        }
        // distanceGrid is indexed relative to originX/originY.
        cost = game.distanceGrid[selectionY - game.originY][selectionX - game.originX];
        route = game.buildPathBytes(selectionX, selectionY);

    }

    public final int getStat(int id) {
        return stats.values[id];
    }

    public final void setStat(int id, int value) {
        stats.values[id] = value;
    }

    public final boolean canAct() {
        // A unit can act only if its turn is ready, stat 2 is positive, it is alive and visible,
        // and stat 4 is zero.
        if (turnReady && getStat(2) > 0 && !dead && !hidden
                && getStat(4) == 0) {
            return true;
        }
        return false;
    }

    public final void resetTurn() {

        idleCount = 0;
        turnReady = true;
        // Stat 2 is refilled from stat 16 each turn.
        stats.values[2] = (stats.values[16]);

    }

    public final void refreshStats() {

        stats = baseStats.build(this, weapon, armour);

    }

    public final boolean hasStatusEffect() {

        // True when any of stats 47, 48, 50, 51 or 54 is nonzero.
        if (stats.values[54] == 0
                && stats.values[51] == 0
                && stats.values[50] == 0
                && stats.values[47] == 0
                && stats.values[48] == 0) {
            return false;
        }

        return true;
    }

}
