/*
 * Holds every level entity and drives it one tick at a time. The constructor reads a kind-specific
 * argument array into stateData, flags and layer, then registers the object with
 * GameCanvas.addObject. GameCanvas then calls update and paintFrame on it. update dispatches on
 * kind to one of several state machines: the hero, ground enemies, a flying minion, enemy
 * spawners, timed or commanded hazards, climbables, pressure plates, overlap triggers, pickups and
 * one-shot effects. These machines coordinate through static fields: the hero and camera
 * references, the rearTarget and frontTarget pair that findTargets rebuilds on every hero tick,
 * combo bookkeeping, cooldown ticks and shared scratch values that no caller may hold across
 * another call. Tile logic goes through GameCanvas.tileAt, where pattern 8 is solid floor or wall
 * and pattern -1 also counts as blocked. Animation frames carry an x/y displacement that
 * applyVelocity folds into the position while flag 0x2000000 is set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One actor, prop, trigger or effect in the level; `kind` selects the behaviour. Positions are
 * fixed point with 8 fraction bits, so 256 units are one world pixel. A tile is 4096 units (16
 * px), and screen pixels are world pixels ×5/8.
 */
public final class GameObject
{

    /**
     * paint and paintShadow add this object's position, scaled to screen pixels, to every drawn
     * position, and refreshSensing shifts hit boxes by it before the view-window test.
     */
    public static GameObject camera;
    /**
     * The player actor. Enemy AI, triggers, hazards, pickups and climbables read and change its
     * fields directly rather than through messages.
     */
    public static GameObject hero;
    /**
     * A negative id gives null, which later code treats as "draw nothing". Any other id indexes
     * GameCanvas.levelSprites directly.
     */
    public static final Sprite spriteById(int id)
    {
        if(id < 0) return null;
        return GameCanvas.levelSprites[id];
    }
    /**
     * Fixed-point world coordinates. Most tile lookups take (posX + 2048) >> 12, the tile boundary
     * nearest the object, and test the columns on both sides of it.
     */
    public int posX;
    public int posY;
    /**
     * The displacement of the current animation frame that is already included in posX/posY.
     * applyVelocity subtracts it before adding the next frame's displacement.
     */
    public int velX;
    public int velY;
    public int layer;
    public int kind;
    /**
     * Bit field. Bit 1 mirrors the sprite and sets the facing used by isInFront; bit 2 flips
     * vertically; 0x2000000 lets frame displacement move the object; 0x800000 skips painting and
     * targeting; 0x20000000 freezes the animation; 0x80000 is the hero's combat stance; 0x40000
     * means the object is riding a climbable; 0x20000 is the hero's crouch.
     */
    public int flags;
    public int group;
    /**
     * Written only by refreshSensing. Bit 1 means near the hero, and 4 means inside the view
     * window.
     */
    public int senseFlags;
    public int id;
    public Sprite sprites;
    public int animId;
    public int frame;
    public int frameTick;
    /**
     * Meaning depends on kind. For the hero, state 0 is a transition whose follow-up state waits
     * in stateTimer. In the stance, stateTimer instead holds the animation to play.
     */
    public int state;
    public int stateTimer;
    public int hp;
    /**
     * Reused by computeHitBox and returned to callers. A second computeHitBox call on the same
     * object overwrites a box that a caller is still holding.
     */
    public int boxBuffer[];
    /**
     * Per-kind slots. For the hero: [0] anchored y while riding, [1]/[2] last good position, [3] y
     * where a fall began, [4] fall speed, [5] energy from 0 to 100, [6]/[7] queued state and
     * animation, [8] base stance state, [9]/[10] reach, [11]–[14] distance bands. For enemies: [4]
     * variant, [5] range, [6] countdown, [7]/[8] home, [12] base range.
     */
    public int stateData[];
    /**
     * Two-way pairing between the hero or an enemy and the climbable it rides, and one-way from a
     * spawner to the enemy it spawned. despawn and jumpOffClimbable clear both ends.
     */
    public GameObject linkedActor;
    public static GameObject rearTarget;
    public static GameObject frontTarget;
    /**
     * updateMinion sets it on every tick that a minion spends falling. updateStance consumes it
     * once to check whether combat is over.
     */
    public static boolean minionDefeated = false;
    /**
     * Input codes recorded by setAction, one per combo step. The entry after the last used one is
     * zeroed as a terminator.
     */
    public static int comboSlots[] = new int[4];
    public static int comboIndex;
    public static boolean comboPending;
    /**
     * Unlock bits tested before special moves: 1 and 2 extend combos, 4 allows the stomp, 8 the
     * sweep, 0x10 the counter and 0x20 the finisher.
     */
    public static int inputMask = 0;
    public static int fiveHitStreak;
    public static int sixHitStreak;
    public static int waitTimer;
    /**
     * Set to 6 after an enemy strike ends and counted down once per hero tick. Because it is
     * static, one enemy's strike holds back every enemy's next strike.
     */
    public static int hitCooldown;
    /**
     * animTick when the hero last blocked a strike. A hero attack within 10 ticks of it becomes
     * counter animation 78.
     */
    public static int lastStrikeTick;
    /**
     * Scratch value written by isFrameFinished and advanceFrame. It is never kept across calls.
     */
    public static int frameDelay;
    public static int screenX;
    public static int screenY;
    public static int barX;
    public static int barY;
    /**
     * Both arrays alias the boxBuffer of whichever object computed them last.
     */
    public static int healthBarRect[];
    public static int scratchBox[];
    public static int chosenAction;
    public static int probeTileX;
    public static int tileX;
    public static int tileY;
    /**
     * Loop scratch shared by several static and instance methods. Each assigns it before use, so
     * nothing may rely on its value after calling another method.
     */
    public static GameObject scratchActor;
    public static int objectIndex;
    public static boolean grabIntent;
    public static boolean strongAttack;

    public GameObject()
    {
    }

    /**
     * x and y arrive in world pixels. args is read by index according to kind, and the object is
     * always added to the canvas at the end, including short-lived effects.
     */
    public GameObject(int objectKind, int sprite, int x, int y, int args[])
    {
        posX = x << 8;
        posY = y << 8;
        // Layer 2 or 1 is a default that most kind branches override.
        layer = GameCanvas.layerMode != 0 ? 2 : 1;
        kind = objectKind;
        sprites = spriteById(sprite);
        boxBuffer = new int[4];
        // Hero: stateData gets 15 slots, and the flags turn on frame displacement together with
        // the two top bits.
        if(kind == 0x40001)
        {
            stateData = new int[15];
            layer = 2;
            flags = 0xc2000000;
        } else
        if(kind == 0x70002)
        {
            layer = 1;
            stateData = new int[16];
            stateData[3] = args[4] >> 1;
            stateData[4] = 1 + args[5] % 10;
            stateData[9] = args[6];
            stateData[10] = args[7];
            stateData[13] = args[8] % 100;
            stateData[14] = args[8] / 100;
            if(args[5] > 10)
            {
                stateData[12] = 12800;
            } else
            {
                stateData[12] = 38400;
            }
            // maxHp reads stateData[4], so the variant must be stored first.
            hp = maxHp();
            flags = 0x2000000;
            if((args[4] & 1) != 0)
                flags |= 1;
            // snapToFloor runs while stateData[0] is still 0, so it applies, and the floor
            // position then becomes the home point in [7]/[8].
            snapToFloor();
            setAnim(0);
            state = 1;
            stateData[7] = posX;
            stateData[8] = posY;
        } else
        if(kind == 5)
        {
            // Spawner. stateData becomes args shifted down by one so that it can later be passed
            // unchanged as the args of a spawned enemy. A negative [4] is stored as a positive
            // event code in stateTimer and starts the spawner in state 1, waiting for an event.
            id = args[0];
            stateData = new int[args.length - 1];
            for(int i = 1; i < args.length; i++)
                stateData[i - 1] = args[i];

            animId = -1;
            if(stateData[4] < 0)
            {
                stateTimer = -stateData[4];
                stateData[4] = 0;
                state = 1;
                flags |= 0xc0000000;
            } else
            {
                state = 0;
            }
        } else
        if(kind == 0x3000d)
        {
            // Flying minion with 2 hit points. Its spawn point in [1]/[2] is where updateMinion
            // returns after each pass, and it starts in state 2, heading for the hero.
            layer = 1;
            hp = 2;
            stateData = new int[3];
            if(args[0] == 1)
                flags |= 1;
            stateData[1] = posX;
            stateData[2] = posY;
            state = 2;
            stateTimer = 0;
        } else
        if(kind == 6 || kind == 0x20008)
            loadSpec(args);
        else
        if(kind == 12)
        {
            // Effect. args is {animation, extra flags, layer}. With null args the animation stays
            // unset.
            state = 0;
            stateTimer = 0;
            if(args != null)
            {
                setAnim(args[0]);
                flags |= args[1];
                layer = args[2];
            }
        } else
        if(kind == 11)
        {
            // Decoration. If args[1] and args[2] are both negative, animation args[3] starts at
            // frame args[4] and is frozen unless bit 1 of args[5] is set. Otherwise
            // args[1]/args[2] pick a clipped image, marked by frameTick -1. Bits 2 and 4 of
            // args[5] set the mirror flags.
            sprites = spriteById(args[0]);
            boolean visible = false;
            if(args[1] < 0 && args[2] < 0)
            {
                setAnim(args[3]);
                frame = args[4];
                if((args[5] & 1) == 0)
                {
                    flags |= 0x20000000;
                    visible = true;
                }
            } else
            {
                animId = args[1];
                frame = args[2];
                frameTick = -1;
                visible = true;
            }
            if((args[5] & 2) != 0)
                flags |= 1;
            if((args[5] & 4) != 0)
                flags |= 2;
            if(visible && GameCanvas.layerMode == 0)
                layer = -1;
            else
            if(GameCanvas.layerMode == 0)
                layer = 0;
            else
                layer = 3;
            flags |= 0x20;
        } else
        if(kind == 10)
        {
            // Climbable, whose length args[0] counts 8-px slots. Its box spans a tile either side
            // of x and reaches from y to y plus the length plus 8 px. Example: args[0]=10 gives a
            // bottom 22528 units below the top. [1]=7 is the initial rider slot.
            stateData = new int[6];
            stateData[0] = args[0];
            stateData[1] = 7;
            int height = stateData[0] * 2048;
            stateData[3] = posY;
            stateData[5] = posY + height;
            stateData[2] = posX - 2048;
            stateData[4] = posX + 2048;
            stateData[5] += 2048;
            flags |= 0x400000;
            state = 0;
            stateTimer = 1;
            animId = -1;
        } else
        if(kind == 0x80010)
        {
            stateData = new int[5];
            // Gate. Its box runs from the position to a corner given in screen pixels and
            // converted ×8/5: args[0]=20 becomes 20<<8 = 5120, then 8192, which is 32 world px.
            // [2]/[3] are the event code and argument, and a nonzero [4] removes the gate once it
            // fires. The value 2 also sets 0x100000, which keeps the gate idle while triggers are
            // disabled.
            stateData[0] = posX + (args[0] << 8) * 8 / 5;
            stateData[1] = posY + (args[1] << 8) * 8 / 5;
            stateData[2] = args[2];
            stateData[3] = args[3];
            stateData[4] = args[4];
            stateTimer = 0;
            if(stateData[4] == 2)
            {
                stateData[4] = 1;
                flags |= 0x100000;
            }
        } else
        if(kind == 0x80011)
        {
            // Camera switch. The same box corner as the gate. [2]/[3]/[4] are passed to
            // GameCanvas.setCamera, and [5] selects the facing rule and whether the switch
            // survives being used.
            stateData = new int[6];
            stateData[0] = posX + (args[0] << 8) * 8 / 5;
            stateData[1] = posY + (args[1] << 8) * 8 / 5;
            stateTimer = 0;
            stateData[2] = args[2];
            stateData[3] = args[3];
            stateData[5] = args[4];
            stateData[4] = args[5];
        } else
        if(kind == 0x80012)
        {
            stateData = new int[5];
            // Hint zone. The unshifted position is kept in [2]/[3] for painting. The box starts at
            // the shifted position and its corner lies a further args[2]/args[3] px away. The
            // flags are replaced as a whole at the end of this branch.
            stateData[2] = posX;
            stateData[3] = posY;
            posX += args[0] << 8;
            posY += args[1] << 8;
            stateData[0] = posX + (args[2] << 8);
            stateData[1] = posY + (args[3] << 8);
            stateTimer = 0;
            if(args[4] < 0)
                sprites = null;
            else
            {
                setAnim(args[4]);
                flags |= 0x20;
            }
            stateData[4] = args[5];
            stateTimer = 0;
            flags = 0x60800000;
        } else
        if(kind == 9)
        {
            // Pressure plate. [0] is the event code, [1] the variant (2 makes it send commands 2/3
            // instead of 0/1) and [2] the release delay in ticks.
            stateData = new int[4];
            stateData[0] = args[0];
            stateData[1] = args[1];
            stateData[2] = args[2];
            state = 0;
            stateTimer = -1;
            animId = -1;
            // Frame = 2×variant + state, as updatePlate keeps it.
            frame = (stateData[1] << 1) + state;
            frameTick = -1;
            layer = 1;
        } else
        if(kind == 19)
        {
            // Static prop. Its image frame comes from args[1], and args[2]=0 starts it frozen and
            // hidden until handleEvent shows it.
            group = args[0];
            frameTick = -1;
            animId = -1;
            frame = args[1];
            if(args[2] == 0)
                flags = 0x20800000;
            layer = 1;
        }
        GameCanvas.addObject(this);
    }

    /**
     * Reads a hazard spec: group, variant, start state, idle ticks, active ticks, phase offset,
     * repeat count, and spacing in screen px converted ×8/5. The frame counts of the opening and
     * closing animations (4·variant+1 and +3) fill [1] and [3] so updateSchedule can use them as
     * phase lengths. The animation index is always 4·variant+state.
     */
    private final void loadSpec(int spec[])
    {
        stateData = new int[9];
        group = spec[0];
        stateData[4] = spec[1];
        state = spec[2];
        stateData[0] = spec[3];
        stateData[2] = spec[4];
        stateData[5] = spec[5];
        stateData[6] = spec[6];
        stateData[7] = (spec[7] << 8) * 8 / 5;
        stateData[1] = sprites.getFrameCount(4 * stateData[4] + 1);
        stateData[3] = sprites.getFrameCount(4 * stateData[4] + 3);
        switch(state)
        {
        case 0:
            stateTimer = stateData[0];
            break;

        case 1:
            stateTimer = 0;
            break;

        case 2:
            stateTimer = stateData[2];
            break;

        case 3:
            stateTimer = 0;
            break;

        default:
            break;
        }
        flags = 32;
        setAnim(4 * stateData[4] + state);
    }

    public final void setAnim(int anim)
    {
        // An index out of range only logs, and the current animation stays in place.
        if(anim < 0 || sprites.animFrameCounts == null || anim >= sprites.animFrameCounts.length)
        {
            System.out.println("ERROR: Anim out of range !");
            return;
        }
        // A new animation restarts at frame 0. Zeroing the stored displacement means the next
        // applyVelocity does not undo the last frame's offset, so that offset stays in the
        // position.
        if(anim != animId)
        {
            animId = anim;
            frame = 0;
            frameTick = 0;
            velX = 0;
            velY = 0;
        }
        // Reapplying for an unchanged animation subtracts and re-adds the same frame offset, so
        // the position does not move.
        if((flags & 0x2000000) != 0)
            applyVelocity();
    }

    public final void applyVelocity()
    {
        posX -= velX;
        posY -= velY;
        // Each frame entry is 5 ints, and entries 2 and 3 are the x/y offsets in screen pixels.
        // Example: an offset of 5 becomes 1280·8/5 = 2048, half a tile.
        int idx = (sprites.frameOffsets[animId] + frame) * 5;
        velX = (sprites.frameData[idx + 2] << 8) * 8 / 5;
        if((flags & 1) != 0)
            velX = -velX;
        velY = (sprites.frameData[idx + 3] << 8) * 8 / 5;
        if((flags & 2) != 0)
            velY = -velY;
        posX += velX;
        posY += velY;
    }

    public final boolean isFrameFinished()
    {
        // An animation is finished on its last frame, on that frame's last tick. Example: 6 frames
        // with delay 3 means frame 5, frameTick 2.
        if(frame != sprites.getFrameCount(animId) - 1)
            return false;
        // With a delay of 0 the last frame counts as finished on any tick.
        frameDelay = sprites.getFrameAttribute(animId, frame);
        if(frameDelay != 0 && frameTick != frameDelay - 1)
            return false;
        return true;
    }

    private final void paint(Graphics g)
    {
        if(sprites == null)
            return;
        // World units to screen pixels (>>8 then ×5/8) plus the camera offset and a fixed 4/9 px
        // margin.
        screenX = 4 + (((posX >> 8) * 5) / 8) + (((camera.posX >> 8) * 5) / 8);
        screenY = 9 + (((posY >> 8) * 5) / 8) + (((camera.posY >> 8) * 5) / 8);
        // frameTick ≥ 0 is a normal animated frame. A negative frameTick with an animation id
        // draws a clipped image, and with only a frame it draws that frame's parts.
        if(frameTick >= 0)
            sprites.drawFrame(g, animId, frame, screenX, screenY, flags, 0, 0);
        else
        if(animId >= 0)
            sprites.drawClipped(g, animId, screenX, screenY, flags);
        else
        if(frame >= 0)
            sprites.drawFrameParts(g, frame, screenX, screenY, flags, 0, 0);
        // Health bars are drawn only for enemy variants 4 and above other than 6, and not during
        // animations 66, 67, 72 or 73.
        if(kind == 0x70002 && stateData[4] >= 4 && stateData[4] != 6 && animId != 73 && animId != 72 && animId != 66 && animId != 67)
        {
            healthBarRect = computeHitBox();
            // screenX minus the object's own screen offset leaves the camera-based origin, so the
            // bar starts at the hit box's left edge, 16 px above its top.
            barX = screenX - (((posX >> 8) * 5) / 8) + (((healthBarRect[0] >> 8) * 5) / 8);
            barY = (screenY - (((posY >> 8) * 5) / 8) + (((healthBarRect[1] >> 8) * 5) / 8)) - 16;
            g.setColor(0);
            g.drawRect(barX - 1, barY - 1, 21, 3);
            // Example: hp 50 of 100 fills 10 of the 20 px in yellow, because 50 is neither below
            // 33 nor above 66.
            if(hp < maxHp() / 3)
                g.setColor(0xff0000);
            else
            if(hp > (2 * maxHp()) / 3)
                g.setColor(0xff00);
            else
                g.setColor(0xffff00);
            g.fillRect(barX, barY, (hp * 20) / maxHp(), 2);
        }
    }

    public final void advanceFrame()
    {
        // Objects with no sprite, static images (negative frameTick), frozen objects and frames
        // with delay 0 all stay on their current frame.
        if(sprites == null)
            return;
        if(frameTick < 0)
            return;
        if((flags & 0x20000000) != 0)
            return;
        frameDelay = sprites.getFrameAttribute(animId, frame);
        if(frameDelay == 0)
            return;
        frameTick++;
        if(frameDelay > frameTick)
            return;
        frameTick = 0;
        frame++;
        // On wrap-around the displacement is zeroed, so the distance moved during one cycle stays
        // in the position instead of being taken back.
        if(frame >= sprites.getFrameCount(animId))
        {
            frame = 0;
            velX = 0;
            velY = 0;
        }
        if((flags & 0x2000000) != 0)
            applyVelocity();
    }

    /**
     * Returns [left, top, right, bottom] in world units, held in boxBuffer.
     */
    public final int[] computeHitBox()
    {
        if(boxBuffer == null)
            boxBuffer = new int[4];
        if(kind == 10)
        {
            boxBuffer[0] = stateData[2];
            boxBuffer[1] = stateData[3];
            boxBuffer[2] = stateData[4];
            boxBuffer[3] = stateData[5];
            return boxBuffer;
        }
        // Trigger kinds, which have bit 0x80000 set, span from the position to the corner stored
        // in stateData[0]/[1].
        if((kind & 0x80000) != 0)
        {
            boxBuffer[0] = posX;
            boxBuffer[1] = posY;
            boxBuffer[2] = stateData[0];
            boxBuffer[3] = stateData[1];
        } else
        if(sprites != null)
        {
            if(frameTick >= 0)
                sprites.getAnchoredRect(boxBuffer, animId, frame, 0, 0, flags, 0, 0);
            else
            if(animId >= 0)
                sprites.getFrameBounds(boxBuffer, animId, 0, 0, flags);
            else
            if(frame >= 0)
                sprites.getPointRect(boxBuffer, frame, 0, 0, flags, 0, 0);
            // Sprite rectangles are in screen pixels relative to the anchor, so each edge is
            // scaled ×8/5 and offset by the position.
            boxBuffer[0] *= 8;
            boxBuffer[0] /= 5;
            boxBuffer[0] += posX;
            boxBuffer[1] *= 8;
            boxBuffer[1] /= 5;
            boxBuffer[1] += posY;
            boxBuffer[2] *= 8;
            boxBuffer[2] /= 5;
            boxBuffer[2] += posX;
            boxBuffer[3] *= 8;
            boxBuffer[3] /= 5;
            boxBuffer[3] += posY;
            // Hero and enemies are painted 8 px lower (see paintFrame), and their box is moved by
            // the same 2048.
            if(kind == 0x40001 || kind == 0x70002)
            {
                boxBuffer[1] += 2048;
                boxBuffer[3] += 2048;
            }
        }
        return boxBuffer;
    }

    public static final boolean overlaps(int a[], int b[])
    {
        // Edges are inclusive, so boxes that only touch still count as overlapping.
        if(a[0] > b[2])
            return false;
        if(a[2] < b[0])
            return false;
        if(a[1] > b[3])
            return false;
        if(a[3] < b[1])
            return false;
        return true;
    }

    public static final boolean containsPoint(int x, int y, int box[])
    {
        if(x < box[0])
            return false;
        if(x > box[2])
            return false;
        if(y < box[1])
            return false;
        if(y > box[3])
            return false;
        return true;
    }

    /**
     * Sets senseFlags to 15 (all bits, including 4 for "in view") when the hit box falls in the view
     * window. Otherwise it sets only bit 1, when within 192 px horizontally and 88 px vertically
     * of the hero. Kinds 10 and 6 skip the distance cull; other objects more than 180 px or 140 px
     * away get no flags at all.
     */
    public final void refreshSensing()
    {
        senseFlags = 0;
        if(kind != 10 && kind != 6)
        {
            // 46080 units is 180 px and 35840 is 140 px.
            if(Math.abs(posX - GameObject.hero.posX) > 46080)
                return;
            if(Math.abs(posY - GameObject.hero.posY) > 35840)
                return;
        }
        scratchBox = computeHitBox();
        // Repeated hazards extend the box across all copies: to the right when the spacing is
        // positive, to the left when it is negative.
        if(kind == 6 || kind == 0x20008)
            if(stateData[7] > 0)
                scratchBox[2] += (stateData[6] - 1) * stateData[7];
            else
                scratchBox[0] += (stateData[6] - 1) * stateData[7];
        // After these offsets, the in-view test checks that the box straddles the camera-relative
        // origin. The window covers world x from -camera.posX to 192 px beyond it, and y over 176
        // px.
        scratchBox[0] += GameObject.camera.posX - 49152;
        scratchBox[1] += GameObject.camera.posY - 45056;
        scratchBox[2] += GameObject.camera.posX;
        scratchBox[3] += GameObject.camera.posY;
        if(scratchBox[0] < 0 && scratchBox[2] >= 0 && scratchBox[1] < 0 && scratchBox[3] >= 0)
        {
            senseFlags = 15;
            return;
        }
        if(Math.abs(GameObject.hero.posX - posX) < 49152 && Math.abs(GameObject.hero.posY - posY) < 22528)
            senseFlags |= 1;
    }

    public final boolean hasSense(int mask)
    {
        if((senseFlags & mask) != 0)
            return true;
        return false;
    }

    /**
     * Resets the hero to full health and energy, idle and facing the given side. x and y are
     * already fixed point. It starts 8 px higher so that snapToFloor, enabled by clearing the
     * anchor first, drops it onto the floor. The last-good position and the fall start are then
     * taken from the result.
     */
    public final void placeAt(int x, int y, boolean facingLeft)
    {
        hp = 100;
        stateData[5] = 100;
        state = 1;
        stateTimer = 0;
        flags = 0x2000000;
        if(facingLeft)
            flags |= 1;
        setAnim(0);
        linkedActor = null;
        posX = x;
        posY = y - 2048;
        stateData[0] = 0;
        snapToFloor();
        stateData[1] = posX;
        stateData[2] = posY;
        stateData[3] = posY;
    }

    /**
     * Every branch returns true, so updateLanding's test of the result always passes. Kinds other
     * than hero and enemy ignore the damage.
     */
    public final boolean applyAttack(int power)
    {
        if(kind == 0x40001)
            return drainHp(power);
        if(kind == 0x70002)
        {
            takeDamage(power, false);
            return true;
        } else
        {
            return true;
        }
    }

    private final boolean drainHp(int power)
    {
        // The dead hero and animations 58 and 60 take no damage.
        if(state == 9)
            return true;
        if(animId == 60 || animId == 58)
            return true;
        hp -= power;
        // Death only sets state 9. updateDeath then plays animation 30 on the following ticks.
        if(hp <= 0)
            state = 9;
        else
        if((flags & 0x40000) == 0)
            setAnim(47);
        else
        if((flags & 0x80000) == 0)
            setAnim(46);
        return true;
    }

    /**
     * Called on the hero with an enemy. A downed or falling-over enemy cannot be grabbed.
     * Otherwise the hero plays 65, stored in stateTimer as in the stance, returns to its base
     * state with the queue cleared, and the enemy is put into animation 64.
     */
    public final void attemptGrab(GameObject target)
    {
        if(target.state == 4 || target.animId == 68 || target.animId == 72)
        {
            return;
        } else
        {
            stateTimer = 65;
            state = stateData[8];
            setAnim(stateTimer);
            stateData[6] = -1;
            target.setAnim(64);
            GameCanvas.playSound(-1);
            return;
        }
    }

    public final void takeDamage(int power, boolean left)
    {
        // An enemy that is already dead ignores further hits.
        if(hp <= 0)
            return;
        hp -= power;
        // While knocked flying (state 6) hp still drops, but no reaction or death is set here.
        if(state != 6)
        {
            if(hp <= 0)
            {
                // An enemy riding a climbable releases it and falls (state 7), with [15] recording
                // where the fall began so updateLifecycle can decide whether the landing kills it.
                if(linkedActor != null && linkedActor.kind == 10)
                {
                    linkedActor.linkedActor = null;
                    linkedActor.state = 0;
                    linkedActor = null;
                    state = 7;
                    stateData[15] = posY;
                    flags |= 0xc0000000;
                    return;
                }
                state = 5;
                flags |= 0xc0000000;
                return;
            } else
            {
                // The "left" reaction 67 is kept only when three tiles behind are open floor.
                // Otherwise 66 is used.
                if(!isClearPath(3, false))
                    left = false;
                setAnim(left ? 67 : 66);
                // The frame is reset explicitly so a repeated hit restarts the reaction even when
                // the animation id does not change.
                frame = 0;
                frameTick = 0;
                return;
            }
        } else
        {
            return;
        }
    }

    /**
     * Hero-only wall guard, skipped in transitions, while falling and while riding. If the body
     * row in either column is blocked, the hero is put back at the last good position.
     */
    private final void revertIfBlocked()
    {
        if(state == 0)
            return;
        if(state == 7)
            return;
        if((flags & 0x40000) != 0)
            return;
        int tx = (posX + 2048) >> 12;
        int ty = posY >> 12;
        if(isBlockedTile(GameObject.tileAt(tx, ty)) || isBlockedTile(GameObject.tileAt(tx - 1, ty)))
        {
            posX = stateData[1];
            posY = stateData[2];
        }
    }

    public final void update()
    {
        if(kind == 0x40001)
        {
            // Checking walls both before and after the state step, and only then storing the
            // position as the last good one, keeps [1]/[2] a spot where the body fits.
            revertIfBlocked();
            updateAction();
            revertIfBlocked();
            stateData[1] = posX;
            stateData[2] = posY;
            return;
        }
        if(kind == 0x3000d)
        {
            updateMinion();
            return;
        }
        if(kind == 0x70002)
        {
            // Enemies also record their position after the collision check, so applyGravity can
            // put them back next tick.
            updateLifecycle();
            applyGravity();
            stateData[1] = posX;
            stateData[2] = posY;
            return;
        }
        if(kind == 5)
        {
            updateSummonSpawner();
            return;
        }
        if(kind == 6 || kind == 0x20008)
        {
            updateCycle();
            return;
        }
        if(kind == 10)
            updateClimbable();
        else
        if(kind == 9)
            updatePlate();
        else
        if(kind == 0x80010)
            updateGate();
        else
        if(kind == 0x80011)
            updateCameraSwitch();
        else
        if(kind == 0x80012)
            updateHint();
        else
        if(kind == 15)
            updatePickup();
        else
        if(kind == 12)
            updateEffect();
    }

    private final void updateEffect()
    {
        // State 2 waits one tick, state 0 lasts until the animation ends, and state 1 removes the
        // effect.
        switch(state)
        {
        default:
            break;

        case 0:
            if(isFrameFinished())
                state = 1;
            break;

        case 1:
            GameCanvas.removeObject(this);
            break;

        case 2:
            state = 0;
            break;
        }
    }

    private final void snapToFloor()
    {
        // Anchored actors (nonzero [0], such as a climbable rider) keep their y.
        if(stateData[0] != 0)
            return;
        int tx = (posX + 2048) >> 12;
        int ty = posY >> 12;
        // Scans down to the first row where either column is solid, or to the map bottom. It then
        // climbs back while either column is solid. Example: standing on row 5 with floor on row
        // 8, the down scan stops at 8, the up scan at 7, and posY becomes 7·4096+3840, 15 px into
        // row 7.
        do
        {
            int pat1 = GameObject.tileAt(tx - 1, ty);
            int pat2 = GameObject.tileAt(tx, ty);
            if(isSolidTile(pat1) || isSolidTile(pat2))
                break;
            ty++;
        } while(ty < GameCanvas.mapHeight - 1);
        do
        {
            int pat1 = GameObject.tileAt(tx - 1, ty);
            int pat2 = GameObject.tileAt(tx, ty);
            if(!isSolidTile(pat1) && !isSolidTile(pat2))
                break;
            ty--;
        } while(ty > 0);
        posY = (ty << 12) + 3840;
    }

    /**
     * Stance movement. It returns true when a move was chosen or continued, and updateStance then
     * skips stepBehavior. Holding toward the side opposite the facing bit (0x1010 while the bit is
     * clear) walks with 52 unless rearTarget stands alive in band 1. Holding the other way walks
     * with 51/7 unless frontTarget blocks it.
     */
    private final boolean chooseAction()
    {
        if((flags & 0x40000) != 0)
            return false;
        if(state == 45)
            return false;
        if(animId == 60)
            return false;
        chosenAction = -1;
        if(holdingForward())
        {
            if(rearTarget == null || rearTarget.state == 4 || rearTarget.state == 5 || stateData[13] != 1)
                if(animId == 7)
                    chosenAction = 9;
                else
                if(stateData[0] == posY || isClearPath(3, false))
                    chosenAction = 52;
        } else
        if(holdingBack())
        {
            if(frontTarget == null || frontTarget.state == 4 || frontTarget.state == 5 || stateData[14] != 1)
                if(animId == 51 || animId == 7)
                    chosenAction = 7;
                else
                    chosenAction = 51;
        } else
        if(animId == 7)
        {
            chosenAction = 9;
            setAnim(49);
        }
        // While walking with 7, a missing floor tile one row below the column ahead stops the hero
        // on the current tile with animation 49.
        if(animId == 7 && stateData[0] != posY)
        {
            tileX = (posX + 2048) >> 12;
            probeTileX = tileX + ((flags & 1) == 0 ? 1 : -2);
            tileY = posY >> 12;
            if(!isSolidTile(GameObject.tileAt(probeTileX, tileY + 1)))
            {
                chosenAction = 9;
                setAnim(49);
                posX = tileX << 12;
            }
        }
        if(chosenAction != -1)
        {
            // Walls are checked first. A new movement animation starts only from idle (49) or when
            // the current one has finished, so each step cycle plays out in full.
            recoverPosition();
            if(animId == 49 || isFrameFinished())
            {
                if(chosenAction == 52)
                {
                    // Walking into a visible minion that is behind the hero, within 64 px across
                    // and 48 px up or down, queues strike 56 in state 27 instead of walking.
                    objectIndex = 0;
                    while(objectIndex < GameCanvas.objectCount) 
                    {
                        scratchActor = GameCanvas.objects[objectIndex];
                        if(scratchActor.kind == 0x3000d && scratchActor.hasSense(4) && !isInFront(scratchActor) && Math.abs(posX - scratchActor.posX) < 16384 && Math.abs(posY - scratchActor.posY) < 12288)
                        {
                            setAction(27, 56, 0, 4);
                            return true;
                        }
                        objectIndex++;
                    }
                }
                // Asking for 52 while already in 52 or in state 27 becomes a 51 step with the
                // facing flipped.
                if(chosenAction == 52 && (animId == chosenAction || state == 27))
                {
                    chosenAction = 51;
                    flags ^= 1;
                }
                if(stateData[0] != posY)
                    snapToFloor();
                stateTimer = chosenAction;
                setAnim(stateTimer);
            }
            // Any movement drops the combo and the queued action.
            comboIndex = -1;
            comboPending = false;
            stateData[6] = -1;
            stateData[7] = -1;
            return true;
        } else
        {
            // Once movement input stops, a finished movement animation returns to idle 49.
            if(isFrameFinished() && (animId == 51 || animId == 52 || animId == 7))
            {
                if(stateData[0] != posY)
                    snapToFloor();
                stateTimer = 49;
                setAnim(stateTimer);
            }
            return false;
        }
    }

    /**
     * True at idle, and also when a finished animation is one of the movement ones. Any other
     * finished animation changes to 50 and reports false for this tick.
     */
    private final boolean isWaitingIdle()
    {
        if(animId == 49)
            return true;
        if(isFrameFinished())
        {
            snapToFloor();
            if(animId == 50 || animId == 52 || animId == 51)
                return true;
            setAnim(50);
        }
        return false;
    }

    /**
     * Reach for the current attack animation: stateData[9] for rearTarget, [10] for frontTarget.
     * Negative means a knock-down hit and 1000 is the special value in applyHit. Each side is
     * zeroed unless its band is 1.
     */
    private final void setReachForAnim(int anim)
    {
        stateData[9] = 0;
        stateData[10] = 0;
        switch(anim)
        {
        default:
            break;

        case 54:
            stateData[10] = 10;
            break;

        case 55:
            stateData[10] = 14;
            break;

        case 56:
            stateData[9] = -4;
            break;

        case 57:
            stateData[10] = -6;
            break;

        case 58:
            stateData[10] = 1000;
            break;

        case 59:
            stateData[9] = -10;
            stateData[10] = -10;
            break;

        case 74:
            stateData[10] = 1;
            break;

        case 78:
            stateData[10] = -14;
            break;
        }
        if(stateData[13] != 1)
            stateData[9] = 0;
        if(stateData[14] != 1)
            stateData[10] = 0;
    }

    /**
     * Once a combo has passed its first slot, or during animations 57, 59, 60, 74 and 78, the hero
     * cannot be grabbed.
     */
    private final boolean canBeGrabbed(int anim)
    {
        if(comboIndex >= 1)
            return false;
        if(anim == 60 || anim == 74 || anim == 57 || anim == 59 || anim == 78)
            return false;
        else
            return true;
    }

    public final boolean isInFront(GameObject other)
    {
        // Equal x is never "in front". With the facing bit set, in front means smaller x.
        if((flags & 1) != 0)
        {
            if(other.posX < posX)
                return true;
        } else
        if(other.posX > posX)
            return true;
        return false;
    }

    public final void faceTowards(GameObject other)
    {
        if(!isInFront(other))
            flags ^= 1;
    }

    /**
     * Called on the hero. The enemy's stateData[9], from args[6] at construction, is its grab
     * chance in percent. In hard mode, five identical attack inputs in a row force the grab. The
     * grab happens only when the hero is on the side the enemy faces.
     */
    private final void considerGrab(GameObject other)
    {
        grabIntent = false;
        if(canBeGrabbed(animId) && rollChance(other.stateData[9]))
            grabIntent = true;
        if((fiveHitStreak >= 5 || sixHitStreak >= 5) && GameCanvas.hardMode != 0)
            grabIntent = true;
        if(grabIntent && other.isInFront(this))
            attemptGrab(other);
    }

    private final void tryGrabTargets()
    {
        setReachForAnim(animId);
        if(stateData[9] != 0)
            considerGrab(rearTarget);
        if(stateData[10] != 0)
            considerGrab(frontTarget);
    }

    /**
     * Damage from one hero attack to one target. tier is the target's distance band, and only band
     * 1 is hit. Targets that are dying, dead or knocked flying are skipped.
     */
    private final void applyHit(GameObject other, int tier, int value, boolean bigHit)
    {
        if(value == 0)
            return;
        if(other == null)
            return;
        if(other.state == 5 || other.state == 10 || other.state == 6)
            return;
        if(other.state == 14 && animId == 55)
            return;
        if(tier != 1)
            return;
        // Move 74 on the front target stuns it (state 14) for 70 ticks and leaves it at least 1
        // hp, so the finisher has something left to take.
        if(other == frontTarget && animId == 74)
        {
            other.state = 14;
            if(other.hp <= 0)
                other.hp = 1;
            other.stateData[6] = 70;
            return;
        }
        grabIntent = false;
        // A target in state 11 turns a knockdown hit into a plain hit.
        if(other.state == 11 && value < 0)
        {
            value = -value;
            bigHit = false;
        }
        // Value 1000 ignores downed checks. It converts half the target's hp into hero energy and
        // passes 1000 to takeDamage, more than any hp here.
        if(value == 1000)
        {
            stateData[5] += other.hp >> 1;
            if(stateData[5] > 100)
                stateData[5] = 100;
            other.takeDamage(value, bigHit);
            return;
        }
        if(other.state == 4 || other.animId == 68 || other.animId == 72)
            return;
        // A negative value knocks the target flying for 21 ticks after the close moves 56/57 or
        // while riding, and for 70 ticks otherwise. 56/57 also turn the target toward the hero.
        if(value < 0)
        {
            value = -value;
            other.state = 6;
            flags |= 0xc0000000;
            if(animId == 56 || animId == 57 || (flags & 0x40000) != 0)
                other.setAnimTimer(21);
            else
                other.setAnimTimer(70);
            if(animId == 57 || animId == 56)
                other.faceTowards(this);
        }
        // Damage is capped at remaining hp, and half of what lands becomes energy. Example: 14
        // against 10 hp deals 10 and adds 5.
        if(value > other.hp)
            value = other.hp;
        stateData[5] += value >> 1;
        if(stateData[5] > 100)
            stateData[5] = 100;
        // Variant 5 takes no damage unless stunned or hit by 60.
        if(other.stateData[4] == 5 && other.state != 14 && animId != 60)
            value = 0;
        other.takeDamage(value, bigHit);
    }

    private final void applyTargetHits()
    {
        stateData[9] = 0;
        stateData[10] = 0;
        strongAttack = false;
        setReachForAnim(animId);
        if(animId == 78)
            strongAttack = true;
        applyHit(rearTarget, stateData[13], stateData[9], strongAttack);
        applyHit(frontTarget, stateData[14], stateData[10], strongAttack);
        // Item pickups for the special moves are granted whenever a side in band 1 has nonzero
        // reach, whether or not applyHit stopped the damage.
        if(stateData[13] == 1 && stateData[9] != 0 || stateData[14] == 1 && stateData[10] != 0)
            switch(animId)
            {
            case 59:
                GameCanvas.collect(3);
                break;

            case 74:
                GameCanvas.collect(1);
                break;

            case 78:
                GameCanvas.collect(4);
                break;
            }
    }

    /**
     * Queues an action that stepBehavior starts once the hero is idle. slot -1 clears the combo.
     * Any other slot records the input and zeroes the entry after it, and the combo stays pending
     * while the queued state differs from the base one. Slots passed in this class go up to 2, so
     * index 3 is the highest written.
     */
    private final void setAction(int nextState, int nextAnim, int slot, int input)
    {
        stateData[6] = nextState;
        stateData[7] = nextAnim;
        waitTimer = 0;
        if(slot == -1)
        {
            comboIndex = -1;
            comboPending = false;
        } else
        {
            comboIndex = slot + 1;
            comboSlots[slot] = input;
            comboSlots[comboIndex] = 0;
            comboPending = nextState != stateData[8];
        }
        // Consecutive actions of input 5 or input 6 are counted; any other input resets that
        // counter. considerGrab reads them once they reach 5.
        if(input == 5)
            fiveHitStreak++;
        else
            fiveHitStreak = 0;
        if(input == 6)
            sixHitStreak++;
        else
            sixHitStreak = 0;
    }

    /**
     * With the facing bit clear this tests 0x1010, the keys handleIdleInput treats as turning the
     * facing bit on, so it is true for the side opposite the facing. holdingBack mirrors it.
     */
    private final boolean holdingForward()
    {
        if((flags & 1) == 0)
        {
            if((GameCanvas.keysHeld & 0x1010) != 0)
                return true;
        } else
        if((GameCanvas.keysHeld & 0x2040) != 0)
            return true;
        return false;
    }

    private final boolean holdingBack()
    {
        if((flags & 1) != 0)
        {
            if((GameCanvas.keysHeld & 0x1010) != 0)
                return true;
        } else
        if((GameCanvas.keysHeld & 0x2040) != 0)
            return true;
        return false;
    }

    /**
     * Same key rule as holdingForward, but it fires only on the tick the key is first pressed.
     */
    private final boolean pressedForward()
    {
        if((flags & 1) == 0)
        {
            if((GameCanvas.keysPressed & 0x1010) != 0)
                return true;
        } else
        if((GameCanvas.keysPressed & 0x2040) != 0)
            return true;
        return false;
    }

    private final boolean pressedBack()
    {
        if((flags & 1) != 0)
        {
            if((GameCanvas.keysPressed & 0x1010) != 0)
                return true;
        } else
        if((GameCanvas.keysPressed & 0x2040) != 0)
            return true;
        return false;
    }

    private final boolean hasAttackInput()
    {
        if((GameCanvas.keysPressed & 0x4020) != 0)
            return true;
        return false;
    }

    /**
     * Key 8 with the facing bit clear, or key 2 with it set, matching the diagonal rule in
     * hasDirectionalInput.
     */
    private final boolean pressedUpForward()
    {
        if((flags & 1) != 0)
        {
            if((GameCanvas.keysPressed & 2) != 0)
                return true;
        } else
        if((GameCanvas.keysPressed & 8) != 0)
            return true;
        return false;
    }

    private final boolean pressedUpBack()
    {
        if((flags & 1) != 0)
        {
            if((GameCanvas.keysPressed & 8) != 0)
                return true;
        } else
        if((GameCanvas.keysPressed & 2) != 0)
            return true;
        return false;
    }

    /**
     * Counter animation 78 stays ready for 10 ticks after a block. A queued 51 is always ready,
     * and any other queued action is not. Otherwise the hero is ready when idle or within 5 frames
     * of the end: an 8-frame attack is ready from frame 3.
     */
    private final boolean isAttackReady()
    {
        if(animId == 78)
        {
            if(GameCanvas.animTick - lastStrikeTick < 10)
                return true;
            else
                return false;
        }
        if(stateData[6] == 51)
            return true;
        if(stateData[6] != -1)
            return false;
        if(animId == 49 || animId == 50)
            return true;
        if(frame + 5 >= sprites.getFrameCount(animId))
            return true;
        return false;
    }

    /**
     * Base state 27 means no enemy is adjacent. Attacking queues 54, and an up-diagonal toward a
     * side whose band is 3 leaves the stance through chooseUpMove, after turning first when it
     * points the other way.
     */
    private final void chooseIdleMove()
    {
        switch(state)
        {
        case 27:
            if(hasAttackInput())
                setAction(28, 54, 0, 5);
            break;
        }
        if(pressedUpForward() && stateData[14] == 3)
        {
            clearComboState();
            chooseUpMove();
        } else
        if(pressedUpBack() && stateData[13] == 3)
        {
            flags ^= 1;
            clearComboState();
            chooseUpMove();
        }
    }

    /**
     * Attack input near a downed enemy (state 4) starts pickup 58 in state 45 and extends its down
     * timer to 30. A downed rear target is first swapped to the front and the hero turns, so the
     * rest of the code only handles frontTarget.
     */
    private final boolean tryFinishDowned()
    {
        updateTargets();
        if(frontTarget != null && frontTarget.state == 4 && frontTarget.animId != 68 && stateData[14] != 3 && hasAttackInput())
        {
            stateTimer = 58;
            state = 45;
            frontTarget.stateData[6] = 30;
            stateData[6] = -1;
            stateData[7] = -1;
            return true;
        }
        if(rearTarget != null && stateData[14] != 1 && rearTarget.state == 4 && rearTarget.animId != 68 && stateData[13] != 3 && hasAttackInput())
        {
            // The bands are swapped with the targets so that [14] keeps describing whichever actor
            // is now frontTarget.
            stateData[13] = stateData[14];
            stateData[14] = 1;
            scratchActor = rearTarget;
            rearTarget = frontTarget;
            frontTarget = scratchActor;
            frontTarget.stateData[6] = 30;
            flags ^= 1;
            stateTimer = 58;
            state = 45;
            return true;
        }
        return false;
    }

    /**
     * onBits when any bit of maskBits is unlocked in inputMask, offBits otherwise.
     */
    private final int pickByFlag(int onBits, int offBits, int maskBits)
    {
        if((inputMask & maskBits) == 0)
            return offBits;
        else
            return onBits;
    }

    /**
     * Combo tree for base state 31. Each state waits for its next input: 32 with attack gives 55
     * and goes to 33 if bit 1 is unlocked; 33 with attack gives 60; 34 with attack gives 55 and
     * goes to 37 if bit 2 is unlocked; 37 with a back press gives 74. Any other input restarts at
     * 54 or 55.
     */
    private final void chooseAttack()
    {
        // A stunned front target allows finisher 75 when bit 0x20 is unlocked, or the close blow
        // 57 on back input.
        if(frontTarget != null && stateData[14] == 1 && frontTarget.state == 14)
        {
            if((inputMask & 0x20) != 0 && hasAttackInput())
            {
                setAction(31, 75, 0, 5);
                GameCanvas.collect(5);
                return;
            }
            if(holdingBack())
            {
                setAction(31, 57, 0, 6);
                return;
            }
        }
        // A front target facing away invites 57.
        if((hasAttackInput() || holdingBack()) && !frontTarget.isInFront(this))
        {
            setAction(31, 57, 0, 5);
            return;
        }
        if(rearTarget != null && stateData[13] == 1 && pressedForward())
        {
            setAction(31, 56, 0, 4);
            return;
        }
        switch(state)
        {
        case 32:
            if(hasAttackInput())
            {
                setAction(pickByFlag(33, 31, 1), 55, 1, 5);
                return;
            }
            break;

        case 33:
            if(hasAttackInput())
            {
                setAction(31, 60, 2, 5);
                return;
            }
            break;

        case 34:
            if(hasAttackInput())
            {
                setAction(pickByFlag(37, 31, 2), 55, 1, 5);
                return;
            }
            break;

        case 37:
            if(pressedBack())
            {
                setAction(31, 74, 2, 6);
                return;
            }
            break;
        }
        if(hasAttackInput())
            setAction(32, 54, 0, 5);
        else
        if(holdingBack())
            setAction(34, 55, 0, 6);
    }

    /**
     * Base 41 means only rearTarget is adjacent, so one-step moves are used and no chain is built.
     */
    private final void chooseSimpleAttack()
    {
        if(hasAttackInput())
            setAction(41, 54, 0, 5);
        else
        if(pressedForward())
            setAction(41, 56, 0, 4);
        else
        if(holdingBack())
            setAction(41, 51, 0, 6);
    }

    /**
     * Distance bands for rearTarget ([13]) and frontTarget ([14]): 1 is under 50 px from the hero,
     * 2 is under 90 px, 3 is farther or gone. Example: a gap of 12800 units is 50 px, so band 2.
     */
    private final void updateTargets()
    {
        stateData[13] = 3;
        stateData[14] = 3;
        int tx1;
        int tx2;
        int ty;
        int x;
        if(rearTarget != null)
        {
            tx1 = rearTarget.posX >> 12;
            tx2 = posX >> 12;
            ty = posY >> 12;
            if(tx1 > tx2)
            {
                x = tx1;
                tx1 = tx2;
                tx2 = x;
            }
            // Tiles on the row below the feet between the two x positions must all be solid. One
            // gap drops the target from this tick's pairing.
            for(int t = tx1; t < tx2; t++)
                if(GameObject.tileAt(t, ty + 1) != 8)
                    rearTarget = null;

        }
        if(rearTarget != null)
        {
            int dist;
            // Distance is measured from the hero and converted to pixels.
            if((dist = Math.abs(rearTarget.posX - GameObject.hero.posX) >> 8) < 50)
                stateData[13] = 1;
            else
            if(dist < 90)
                stateData[13] = 2;
        }
        if(frontTarget != null)
        {
            tx1 = frontTarget.posX >> 12;
            tx2 = posX >> 12;
            ty = posY >> 12;
            if(tx1 > tx2)
            {
                x = tx1;
                tx1 = tx2;
                tx2 = x;
            }
            for(int t = tx1; t < tx2; t++)
                if(GameObject.tileAt(t, ty + 1) != 8)
                    frontTarget = null;

        }
        if(frontTarget != null)
        {
            int dist;
            if((dist = Math.abs(frontTarget.posX - GameObject.hero.posX) >> 8) < 50)
                stateData[14] = 1;
            else
            if(dist < 90)
                stateData[14] = 2;
        }
    }

    private final void updateComboState()
    {
        // Downed targets count as far away, so their side does not hold the hero in a close-combat
        // base state.
        if(rearTarget != null && rearTarget.state == 4)
            stateData[13] = 3;
        if(frontTarget != null && frontTarget.state == 4)
            stateData[14] = 3;
        // A change of bands since last tick cancels the queued action, because it was chosen for a
        // different layout.
        if(stateData[11] != stateData[13] || stateData[12] != stateData[14])
        {
            stateData[6] = -1;
            stateData[7] = -1;
        }
        stateData[11] = stateData[13];
        stateData[12] = stateData[14];
        // Bands → base state: both close gives 31; only rear close gives 41; only front close
        // gives 31; neither close gives 27.
        switch(stateData[13])
        {
        case 1:
            switch(stateData[14])
            {
            case 1:
                stateData[8] = 31;
                break;

            case 2:
            case 3:
                stateData[8] = 41;
                break;
            }
            break;

        case 2:
        case 3:
            switch(stateData[14])
            {
            case 2:
            case 3:
                stateData[8] = 27;
                break;

            case 1:
                stateData[8] = 31;
                break;
            }
            break;
        }
    }

    /**
     * Per-tick combat logic for the hero while in the combat stance, reached from updateStance
     * when chooseAction did not move.
     */
    private final void stepBehavior()
    {
        // State 46 is the block reaction set by tryStrike. It plays 64, then guard 63, and records
        // the tick so a counter can follow.
        if(state == 46)
        {
            stateTimer = 64;
            setAnim(stateTimer);
            stateData[6] = -1;
            stateData[7] = -1;
            if(isFrameFinished())
            {
                state = 27;
                setAnim(63);
                lastStrikeTick = GameCanvas.animTick;
            }
            return;
        }
        if(state != 45 && animId != 60)
            tryFinishDowned();
        switch(animId)
        {
        case 55:
        case 54:
        case 64:
        case 65:
        case 56:
        case 60:
        case 78:
            // Attacks that move the hero by frame displacement are checked against walls on every
            // tick.
            recoverPosition();
            break;
        }
        // Finishing a downed enemy: farther than 50 px steps with 51, closer than 16 px steps with
        // 52, otherwise 58 plays. At its end the target is marked dead (state 10) and the hero
        // gains 10 energy.
        if(state == 45 && frontTarget != null && frontTarget.state == 4)
        {
            if(Math.abs(posX - frontTarget.posX) > 12800)
            {
                setAnim(51);
                return;
            }
            if(Math.abs(posX - frontTarget.posX) < 4096)
            {
                setAnim(52);
                return;
            }
            setAnim(58);
            if(isFrameFinished())
            {
                stateTimer = 49;
                state = 31;
                stateData[6] = -1;
                setAnim(stateTimer);
                stateData[5] += 10;
                if(stateData[5] > 100)
                    stateData[5] = 100;
                frontTarget.state = 10;
            }
            return;
        }
        // Holding up keeps the guard, and pressing up from idle starts it. Either way the attack
        // streaks reset.
        if(animId == 63 && (GameCanvas.keysHeld & 0x404) != 0)
        {
            stateData[6] = -1;
            stateTimer = 63;
            setAnim(stateTimer);
            fiveHitStreak = 0;
            sixHitStreak = 0;
            return;
        }
        if(isWaitingIdle() && (GameCanvas.keysPressed & 0x404) != 0)
        {
            stateData[6] = -1;
            stateTimer = 63;
            setAnim(stateTimer);
            fiveHitStreak = 0;
            sixHitStreak = 0;
            return;
        }
        if(stateTimer == 52 && stateData[13] != 3 && stateData[14] != 1)
        {
            flags ^= 1;
            stateData[6] = -1;
            stateTimer = 49;
            setAnim(stateTimer);
            return;
        }
        updateComboState();
        // Hits resolve once, on the first tick of a move-specific frame: frame 0 for 58, 4 for 59
        // and 78, 5 for 74 and 1 for every other move.
        if(frameTick == 0)
        {
            if(animId == 58)
            {
                if(frame == 0)
                    applyTargetHits();
            } else
            if(animId == 59)
            {
                if(frame == 4)
                {
                    if(rearTarget != null)
                        rearTarget.faceTowards(this);
                    if(frontTarget != null)
                        frontTarget.faceTowards(this);
                    tryGrabTargets();
                    applyTargetHits();
                }
            } else
            if(animId == 78)
            {
                if(frame == 4)
                {
                    tryGrabTargets();
                    applyTargetHits();
                }
            } else
            if(animId == 74)
            {
                if(frame == 5)
                {
                    tryGrabTargets();
                    applyTargetHits();
                }
            } else
            if(frame == 1)
            {
                tryGrabTargets();
                applyTargetHits();
            }
        }
        if(isWaitingIdle())
        {
            // With no queued action the hero waits 5 ticks on idle. It then drops to the base
            // state and opens a combo only when an enemy is adjacent.
            if(stateData[6] == -1)
            {
                stateTimer = 49;
                if(waitTimer <= 0)
                {
                    state = stateData[8];
                    if(stateData[13] == 1 || stateData[14] == 1)
                    {
                        comboIndex = 0;
                        comboPending = true;
                    } else
                    {
                        comboIndex = -1;
                        comboPending = false;
                    }
                    waitTimer = 5;
                } else
                {
                    waitTimer--;
                }
            } else
            {
                state = stateData[6];
                stateTimer = stateData[7];
                waitTimer = 5;
                // Starting 75 moves the hero 32 px past the stunned target and turns the target to
                // face it. If the target's spot is blocked, the hero is placed on the near side
                // instead.
                if(stateTimer == 75)
                {
                    GameCanvas.focusMode = 2;
                    GameCanvas.focusTarget = frontTarget;
                    if(GameCanvas.focusState != 2)
                        GameCanvas.focusState = 1;
                    frontTarget.state = 16;
                    frontTarget.stateData[6] = 3;
                    int oldX = frontTarget.posX;
                    if((flags & 1) != 0)
                    {
                        posX = frontTarget.posX + 8192;
                        frontTarget.flags &= 0xfffffffe;
                    } else
                    {
                        posX = frontTarget.posX - 8192;
                        frontTarget.flags |= 1;
                    }
                    if(!frontTarget.isSpotClear(true))
                    {
                        if(posX < frontTarget.posX)
                            posX = oldX + 8192;
                        else
                            posX = oldX - 8192;
                        frontTarget.posX = oldX;
                    }
                }
                // Starting 60 puts the target 56 px ahead of the hero. If that spot is blocked the
                // target stays and the hero shifts to the far side of it. Both 60 and 75 focus the
                // camera on the target.
                if(stateTimer == 60)
                {
                    GameCanvas.focusMode = 2;
                    GameCanvas.focusTarget = frontTarget;
                    if(GameCanvas.focusState != 2)
                        GameCanvas.focusState = 1;
                    frontTarget.state = 12;
                    int oldX = frontTarget.posX;
                    if((flags & 1) != 0)
                    {
                        frontTarget.posX = posX - 14336;
                        frontTarget.flags |= 1;
                    } else
                    {
                        frontTarget.posX = posX + 14336;
                        frontTarget.flags &= 0xfffffffe;
                    }
                    if(!frontTarget.isSpotClear(true))
                    {
                        if(posX < frontTarget.posX)
                            posX = oldX - 14336;
                        else
                            posX = oldX + 14336;
                        frontTarget.posX = oldX;
                    }
                }
                stateData[6] = -1;
                stateData[7] = -1;
            }
            setAnim(stateTimer);
            if(stateTimer == 60)
                GameCanvas.collect(0);
        }
        if(!isAttackReady())
            return;
        if(comboPending && comboIndex >= 0)
            comboSlots[comboIndex] = 1;
        // An attack within 10 ticks of a block, with bit 0x10 unlocked, becomes counter 78.
        // Setting lastStrikeTick to 0 closes the window.
        if(GameCanvas.animTick - lastStrikeTick < 10 && hasAttackInput() && (inputMask & 0x10) != 0)
        {
            setAction(state, 78, 0, 5);
            lastStrikeTick = 0;
            return;
        }
        switch(stateData[8])
        {
        case 27:
            chooseIdleMove();
            break;

        case 41:
            chooseSimpleAttack();
            break;

        case 31:
            chooseAttack();
            break;
        }
    }

    /**
     * Hero tick. It refreshes the targets, regains 1 energy every 4 animation ticks, lets thrown
     * and hit animations finish, checks for death, and then runs either the stance logic or the
     * movement state table.
     */
    private final void updateAction()
    {
        if(hitCooldown > 0)
            hitCooldown--;
        findTargets();
        flags |= 0xc0000000;
        if(GameCanvas.animTick % 4 == 0)
        {
            stateData[5]++;
            if(stateData[5] > 100)
                stateData[5] = 100;
        }
        // Animation 61 moves by its own frame offsets until it ends. The hero then faces the other
        // way and dies if hp ran out during the throw.
        if(animId == 61)
        {
            if(!isFrameFinished())
            {
                applyVelocity();
                recoverPosition();
                if(animId != 61)
                    snapToFloor();
                return;
            }
            GameObject.hero.flags ^= 1;
            if(hp <= 0)
            {
                state = 9;
                setAnim(30);
                frame = 5;
            }
        }
        // hit reactions play out before any other state handling
        if((animId == 47 || animId == 66 || animId == 46) && !isFrameFinished())
            return;
        // Death by damage, or by falling 3 rows past the map bottom.
        if(state != 9 && state != 7 && (hp <= 0 || (posY >> 12) - 3 >= GameCanvas.mapHeight))
        {
            hp = 0;
            setAnim(30);
            state = 9;
        }
        if(state != 9 && (flags & 0x80000) != 0)
        {
            updateStance();
            return;
        }
        switch(state)
        {
        case 0:
            if(isFrameFinished())
                state = stateTimer;
            break;

        case 1:
            handleIdleInput();
            break;

        case 2:
            updateWalk();
            break;

        case 3:
            updateRun();
            break;

        case 4:
            updateCrouchWalk();
            break;

        case 5:
            updateStop();
            break;

        case 6:
            updateSlide();
            break;

        case 7:
            updateFallMotion();
            break;

        case 8:
            updateJump();
            break;

        case 9:
            updateDeath();
            break;

        case 10:
            updateHang();
            break;

        case 11:
            updateReachClimbable();
            break;
        }
    }

    /**
     * Plays an animation in transition state 0. When it finishes, updateAction moves to next:
     * enterState(29, 1) lands and then idles.
     */
    private final void enterState(int anim, int next)
    {
        setAnim(anim);
        state = 0;
        stateTimer = next;
    }

    /**
     * After move 74 the hero is put back where it was if either column has no floor under it,
     * unless riding or marked by an enemy contact (0x100000).
     */
    private final void revertIfUnsupported()
    {
        if((flags & 0x40000) != 0)
            return;
        if((flags & 0x100000) != 0)
            return;
        int tx = (posX + 2048) >> 12;
        int ty = posY >> 12;
        if(!isSolidTile(GameObject.tileAt(tx, ty + 1)) || !isSolidTile(GameObject.tileAt(tx - 1, ty + 1)))
        {
            posX = stateData[1];
            posY = stateData[2];
        }
    }

    /**
     * Requires room including headroom. It leaves crouch, sets the stance bit and opens with 48
     * when an adjacent front target faces away, 54 otherwise. Setting the previous bands to -1
     * makes the first updateComboState see a change.
     */
    private final void enterStance()
    {
        if(!isSpotClear(true))
            return;
        updateTargets();
        flags &= 0xfffdffff;
        flags |= 0x80000;
        comboIndex = -1;
        state = 27;
        if(stateData[14] == 1 && !frontTarget.isInFront(this))
            stateTimer = 48;
        else
            stateTimer = 54;
        stateData[7] = stateTimer;
        stateData[6] = -1;
        stateData[11] = -1;
        stateData[12] = -1;
        setAnim(stateTimer);
    }

    /**
     * Also clears the stance bit, so each call here leaves combat mode.
     */
    public final void clearComboState()
    {
        flags &= 0xfff7ffff;
        comboIndex = -1;
        comboPending = false;
        comboSlots[0] = 0;
        comboSlots[1] = 0;
        comboSlots[2] = 0;
    }

    private final void updateStance()
    {
        // After a minion fall, once the current animation ends, the stance is dropped if no enemy
        // remains nearby.
        if(minionDefeated && isFrameFinished())
        {
            minionDefeated = false;
            clearCombatIfNone();
            if((flags & 0x80000) == 0)
                return;
        }
        // In 16, down tries a ledge hang and key 1 leaves the stance crouched.
        if(animId == 16)
        {
            if((GameCanvas.keysPressed & 0x900) != 0 && tryLedgeHang())
            {
                clearComboState();
                return;
            }
            if((GameCanvas.keysPressed & 1) != 0)
            {
                clearComboState();
                flags |= 0x20000;
                state = 1;
                setAnim(15);
                return;
            }
        }
        if(animId == 49 && (GameCanvas.keysPressed & 1) != 0)
        {
            clearComboState();
            enterState(48, 1);
            return;
        }
        int tx = (posX + 2048) >> 12;
        int ty = posY >> 12;
        // State 47 plays 51 to walk out of the stance over a ledge, then goes back to 27.
        if(state == 47)
        {
            setAnim(51);
            if(!isFrameFinished())
                return;
            state = 27;
            stateTimer = 49;
        }
        boolean specialAttack = false;
        if(animId == 74)
            specialAttack = true;
        // Lost floor under a finished animation. When checkGround turns this into a ledge walk
        // (state 2) the hero plays 51 out, and any other result leaves the stance in state 1.
        if(!specialAttack && isFrameFinished() && (!isSolidTile(GameObject.tileAt(tx, ty + 1)) || !isSolidTile(GameObject.tileAt(tx - 1, ty + 1))) && (flags & 0x40000) == 0 && stateData[0] != posY)
        {
            if(checkGround(true) && state == 2)
            {
                state = 47;
                comboIndex = -1;
                return;
            }
            state = 1;
            clearComboState();
            return;
        }
        updateTargets();
        // Down from idle queues state 40 with crouch 12 and input 8, the input that the sweep
        // check at comboSlots[0] looks for.
        if(animId == 49 && (GameCanvas.keysPressed & 0x900) != 0 && state != 40 && (flags & 0x40000) == 0)
        {
            setAnim(49);
            setAction(40, 12, 0, 8);
        }
        if(state == 40)
        {
            if(waitTimer <= 0)
            {
                comboIndex = -1;
                comboPending = false;
            } else
            {
                waitTimer--;
            }
            if(isFrameFinished())
            {
                // In state 40, 12 and other animations lead to crouch 16, while 14 (standing up)
                // returns to the base state. Then input decides: rolls 18 (with a turn) or 20,
                // stand on up if there is room, or on attack the sweep 59 if a down came within
                // the wait window and bit 8 is unlocked, else stand-attack 14.
                switch(stateTimer)
                {
                case 12:
                    stateTimer = 16;
                    break;

                case 14:
                    state = stateData[8];
                    stateTimer = 14;
                    stateData[6] = -1;
                    stateData[7] = -1;
                    break;

                default:
                    stateTimer = 16;
                    break;
                }
                if(holdingForward())
                {
                    stateTimer = 18;
                    flags ^= 1;
                } else
                if(holdingBack())
                    stateTimer = 20;
                else
                if((GameCanvas.keysPressed & 0x404) != 0)
                {
                    if(isSpotClear(true))
                        stateTimer = 14;
                } else
                if(hasAttackInput() && isSpotClear(true))
                {
                    state = stateData[8];
                    if(waitTimer > 0 && comboSlots[0] == 8 && (inputMask & 8) != 0)
                    {
                        setAction(-1, -1, 1, 5);
                        stateTimer = 59;
                    } else
                    {
                        stateTimer = 14;
                    }
                    stateData[6] = -1;
                    stateData[7] = -1;
                }
            }
            if(holdingBack() && animId == 20 && frame >= 1)
                stateTimer = 21;
            setAnim(stateTimer);
        }
        // State 40 handles itself, so the movement and combat steps run only outside it.
        if(state != 40 && !chooseAction())
            stepBehavior();
        recoverPosition();
        if(specialAttack)
            revertIfUnsupported();
    }

    private final void applyFall()
    {
        if(state == 11)
            return;
        resolveGroundFall();
    }

    /**
     * Outside state 40 the check includes headroom. On failure it restores the last good position,
     * cancels the queue and falls back to base state 27 with 16, 49 or, while riding, 40.
     */
    private final void recoverPosition()
    {
        if(!isSpotClear(state != 40))
        {
            posX = stateData[1];
            posY = stateData[2];
            if(state == 40)
            {
                stateTimer = 16;
                setAnim(stateTimer);
            } else
            if((flags & 0x40000) == 0)
                stateTimer = 49;
            else
                stateTimer = 40;
            setAnim(stateTimer);
            state = 27;
            stateData[6] = -1;
            stateData[7] = -1;
        }
    }

    private final void handleIdleInput()
    {
        if((flags & 0x40000) != 0)
            return;
        boolean upPressed = (GameCanvas.keysPressed & 0x404) != 0;
        boolean downPressed = (GameCanvas.keysPressed & 0x900) != 0;
        boolean leftHeld = (GameCanvas.keysHeld & 0x1010) != 0;
        boolean rightHeld = (GameCanvas.keysHeld & 0x2040) != 0;
        boolean stancePressed = (GameCanvas.keysPressed & 0x4021) != 0;
        boolean upForwardPressed = hasDirectionalInput(GameCanvas.keysPressed, flags);
        boolean upBackPressed = hasDirectionalInput(GameCanvas.keysPressed, flags ^ 1);
        // Aligns x to the nearest tile boundary: posX 5000 gives (5000+2048) & ~0xfff = 4096.
        posX = (posX + 2048) & 0xfffff000;
        liftOutOfWall();
        // Falling or sliding off an edge takes priority over input.
        if(checkGround(true))
            return;
        linkedActor = null;
        // Standing branch: stance keys, up or up-diagonal moves, crouch on down, and turning or
        // walking on side keys. A turn plays animation 2 before walking, while walking on in the
        // same facing starts state 2 at once.
        if((flags & 0x20000) == 0)
        {
            setAnim(0);
            if(stancePressed)
            {
                enterStance();
                return;
            }
            if(upPressed || upForwardPressed)
                chooseUpMove();
            else
            if(upBackPressed)
            {
                flags ^= 1;
                chooseUpMove();
            } else
            if(downPressed)
            {
                flags |= 0x20000;
                enterState(11, 1);
            } else
            if(rightHeld)
                if((flags & 1) != 0)
                {
                    flags &= 0xfffffffe;
                    enterState(2, 1);
                } else
                {
                    state = 2;
                    stateTimer = 0;
                }
            else
            if(leftHeld)
                if((flags & 1) == 0)
                {
                    flags |= 1;
                    enterState(2, 1);
                } else
                {
                    state = 2;
                    stateTimer = 0;
                }
        } else
        {
            // Crouched branch. Up stands with 13 if there is headroom, up-diagonals climb, down
            // tries a ledge hang and side keys crawl.
            setAnim(15);
            if(stancePressed)
            {
                enterStance();
                return;
            }
            if(upPressed)
            {
                if(isSpotClear(true))
                {
                    flags &= 0xfffdffff;
                    enterState(13, 1);
                    return;
                }
            } else
            if(upForwardPressed)
            {
                if(isSpotClear(true))
                {
                    flags &= 0xfffdffff;
                    chooseUpMove();
                    return;
                }
            } else
            if(upBackPressed)
            {
                if(isSpotClear(true))
                {
                    flags ^= 1;
                    flags &= 0xfffdffff;
                    chooseUpMove();
                    return;
                }
            } else
            if(downPressed)
                tryLedgeHang();
            else
            if(rightHeld)
            {
                if((flags & 1) != 0)
                {
                    flags &= 0xfffffffe;
                    enterState(17, 1);
                } else
                {
                    state = 4;
                }
            } else
            if(leftHeld)
                if((flags & 1) == 0)
                {
                    flags |= 1;
                    enterState(17, 1);
                } else
                {
                    state = 4;
                }
        }
    }

    /**
     * Only unanchored actors. It tries the ledge on one side first and then the mirrored pair,
     * flipping the facing when the second one is used.
     */
    private final boolean tryLedgeHang()
    {
        if(stateData[0] != 0)
            return false;
        int tx = (posX + 2048) >> 12;
        int ty = posY >> 12;
        if(tryLedgeGrab(tx, tx + ((flags & 1) != 0 ? 0 : -1), tx + ((flags & 1) != 0 ? 1 : -2), ty))
            return true;
        if(tryLedgeGrab(tx, tx + ((flags & 1) != 0 ? -1 : 0), tx + ((flags & 1) != 0 ? -2 : 1), ty))
        {
            flags ^= 1;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The support column must be blocked one row below the feet, and the wall column must be free
     * from one row above down to four rows below. The actor snaps to the tile and plays 38, then
     * hangs (state 10).
     */
    private final boolean tryLedgeGrab(int tx, int supportX, int wallX, int ty)
    {
        if(!isBlockedTile(GameObject.tileAt(supportX, ty + 1)))
            return false;
        for(int dy = -1; dy <= 4; dy++)
            if(isBlockedTile(GameObject.tileAt(wallX, ty + dy)))
                return false;

        posX = tx << 12;
        enterState(38, 10);
        flags &= 0xfffdffff;
        return true;
    }

    /**
     * Heights 1–3 play 31–33 and end idle. startHop plays 34/35 for heights 4/5 and ends hanging.
     */
    private final int startStepUp(int height)
    {
        enterState(30 + height, 1);
        return height;
    }

    private final int startHop(int height)
    {
        enterState(30 + height, 10);
        flags &= 0xfffdffff;
        return height;
    }

    /**
     * Probes three rows of the column ahead and returns 6 when it stopped, 0 otherwise. When y
     * differs from the y checkGround stored last it goes straight to idle, else it plays 10 first.
     */
    private final int tryStopAtWall()
    {
        int tx = (posX + 2048) >> 12;
        int tx2 = tx + ((flags & 1) == 0 ? 1 : -2);
        int ty = posY >> 12;
        int on = 0;
        for(int i = 0; i < 3; i++)
            if(isBlockedTile(GameObject.tileAt(tx2, ty - i)))
                on |= 1 << i;

        if(on == 0)
            return 0;
        posX = tx << 12;
        if(posY != stateData[3])
            state = 1;
        else
            enterState(10, 1);
        return 6;
    }

    private final void updateWalk()
    {
        if((GameCanvas.keysPressed & 0x4021) != 0)
        {
            enterStance();
            return;
        }
        setAnim(4);
        if(tryStopAtWall() != 0)
            return;
        // The ledge slide only triggers at the end of a walk cycle, so a step in progress finishes
        // first.
        if(checkGround(isFrameFinished()))
            return;
        boolean holdForward = false;
        if((flags & 1) == 0)
            holdForward = (GameCanvas.keysHeld & 0x2040) != 0;
        else
            holdForward = (GameCanvas.keysHeld & 0x1010) != 0;
        // Holding toward the facing from frame 2 turns the walk into a run, handled the same tick.
        // Releasing finishes the cycle and idles.
        if(holdForward)
        {
            if(frame >= 2)
            {
                state = 3;
                stateTimer = 0;
                updateRun();
            }
        } else
        if(isFrameFinished())
            state = 1;
    }

    private final void updateRun()
    {
        if((GameCanvas.keysPressed & 0x4021) != 0)
        {
            enterStance();
            return;
        }
        setAnim(6);
        if(tryStopAtWall() != 0)
            return;
        if(checkGround(isFrameFinished()))
            return;
        // Up or up-toward-facing starts a jump at stage 0.
        if(hasDirectionalInput(GameCanvas.keysPressed, flags))
        {
            state = 8;
            stateTimer = 0;
            return;
        }
        int tileX1 = (posX + 2048) >> 12;
        // Floor missing ahead, or keys released, snaps to the tile and plays stop 8.
        if(stateData[0] == 0 && !isSolidTile(GameObject.tileAt(tileX1 + ((flags & 1) == 0 ? 1 : -2), (posY >> 12) + 1)))
        {
            posX = tileX1 << 12;
            enterState(8, 1);
            return;
        }
        boolean holdForward = false;
        if((flags & 1) == 0)
            holdForward = (GameCanvas.keysHeld & 0x2040) != 0;
        else
            holdForward = (GameCanvas.keysHeld & 0x1010) != 0;
        if(!holdForward)
        {
            posX = tileX1 << 12;
            enterState(8, 1);
        }
    }

    /**
     * Crouch-walk wall check over two rows. When the snapped spot still overlaps a wall, the last
     * good position is restored before bump animation 22.
     */
    private final boolean tryBumpWall()
    {
        int curX = (posX + 2048) >> 12;
        int probeX = curX + ((flags & 1) == 0 ? 1 : -2);
        int tileY = posY >> 12;
        if(isBlockedTile(GameObject.tileAt(probeX, tileY)) || isBlockedTile(GameObject.tileAt(probeX, tileY - 1)))
        {
            posX = curX << 12;
            if(!isSpotClear(false))
            {
                posX = stateData[1];
                posY = stateData[2];
            }
            enterState(22, 1);
            return true;
        } else
        {
            return false;
        }
    }

    private final void updateCrouchWalk()
    {
        setAnim(19);
        if(tryBumpWall())
            return;
        if(checkGround(isFrameFinished()))
            return;
        boolean holdForward = false;
        if((flags & 1) == 0)
            holdForward = (GameCanvas.keysHeld & 0x2040) != 0;
        else
            holdForward = (GameCanvas.keysHeld & 0x1010) != 0;
        if(holdForward)
        {
            // Holding on from frame 1 goes to state 5, which plays 21 until it ends.
            if(frame >= 1)
                state = 5;
        } else
        if(isFrameFinished())
            state = 1;
    }

    private final void updateStop()
    {
        setAnim(21);
        if(tryBumpWall())
            return;
        if(checkGround(isFrameFinished()))
            return;
        if(isFrameFinished())
            state = 1;
    }

    /**
     * Records y as the fall start on every call. Both foot tiles solid snaps y to the floor.
     * Neither solid starts a fall and applies its first step now. One solid only matters when
     * advanceOnLedge is true. Returns true whenever the state changed.
     */
    private final boolean checkGround(boolean advanceOnLedge)
    {
        stateData[3] = posY;
        if(stateData[0] != 0)
            return false;
        int tileX2 = (posX + 2048) >> 12;
        int ty;
        if((ty = posY >> 12) - 3 >= GameCanvas.mapHeight)
            return false;
        boolean solid1 = isSolidTile(GameObject.tileAt(tileX2, ty + 1));
        boolean solid2 = isSolidTile(GameObject.tileAt(tileX2 - 1, ty + 1));
        if(solid1 && solid2)
        {
            posY = (ty << 12) + 3840;
            return false;
        }
        if(!solid1 && !solid2)
        {
            stateData[4] = 0;
            state = 7;
            flags &= 0xfffdffff;
            updateFallMotion();
            return true;
        }
        if(!advanceOnLedge)
            return false;
        // When the supported column is the one behind the facing, the actor slides off (6);
        // otherwise it keeps walking. Example: facing bit clear, only column tx-1 solid, so it
        // slides.
        if(solid2 == ((flags & 1) != 0))
        {
            posX = tileX2 << 12;
            posY = (ty << 12) + 3840;
            state = 2;
            stateTimer = 0;
        } else
        {
            posX = tileX2 << 12;
            posY = (ty << 12) + 3840;
            state = 6;
            stateTimer = 0;
            updateSlide();
        }
        return true;
    }

    private final void updateSlide()
    {
        setAnim(26);
        if(isFrameFinished())
        {
            stateData[3] = posY;
            stateData[4] = 0;
            state = 7;
            flags &= 0xfffdffff;
        }
    }

    /**
     * dy is whole tiles fallen since the fall began; the shift applies to the difference. More
     * than 10 kills. 6–10 costs (dy-5)·16 hp, so 8 tiles cost 48. 2–5 raise dust, and any shorter
     * fall lands plainly, crouched when there is no headroom.
     */
    private final void updateLanding()
    {
        int dy;
        if((dy = posY - stateData[3] >> 12) > 5)
            GameCanvas.playSound(-1);
        if(dy > 10 || hp == 0)
        {
            spawnPair(0, (posX >> 8) - 12, (posX >> 8) + 12, (posY >> 8) + 8 + 2);
            hp = 0;
            setAnim(30);
            state = 9;
            return;
        }
        if(dy > 5)
        {
            if(applyAttack((dy - 5) * 16))
            {
                spawnPair(0, (posX >> 8) - 8, (posX >> 8) + 8, (posY >> 8) + 8 + 2);
                enterState(29, 1);
            }
        } else
        if(dy > 1)
        {
            spawnPair(2, (posX >> 8) - 8, (posX >> 8) + 8, (posY >> 8) + 8 + 2);
            enterState(29, 1);
        } else
        if(!isSpotClear(true))
        {
            flags |= 0x20000;
            state = 1;
        } else
        {
            enterState(29, 1);
            return;
        }
    }

    /**
     * Two mirrored effects. The second flips by changing the shared array, which is safe because
     * the first object read its flags when it was constructed.
     */
    private static final void spawnPair(int anim, int xLeft, int xRight, int y)
    {
        int dustSpec[] = {
            anim, 0x40000000, 2
        };
        new GameObject(12, 8, xLeft, y, dustSpec);
        dustSpec[1] |= 1;
        new GameObject(12, 8, xRight, y, dustSpec);
    }

    private final void updateFallMotion()
    {
        // Anchored actors land at once.
        if(stateData[0] != 0)
        {
            updateLanding();
            return;
        }
        if(animId != 30)
            setAnim(27);
        // Each tick moves 256 plus the current speed, and the speed then grows by 512 up to 3072:
        // 256, 768, 1280 … and at most 3328 per tick.
        int speed = stateData[4];
        posY += 256 + speed;
        speed += 512;
        if(speed > 3072)
            speed = 3072;
        stateData[4] = speed;
        int tileX2 = (posX + 2048) >> 12;
        int tileY;
        if((tileY = posY >> 12) - 3 >= GameCanvas.mapHeight)
        {
            hp = 0;
            if(animId != 30)
            {
                setAnim(30);
                GameCanvas.playSound(3);
            }
            state = 9;
            return;
        }
        boolean solid1 = isSolidTile(GameObject.tileAt(tileX2 - 1, tileY));
        boolean solid2 = isSolidTile(GameObject.tileAt(tileX2, tileY));
        if(solid1 && solid2)
        {
            snapToFloor();
            updateLanding();
            return;
        }
        if(hp <= 0 && (solid1 || solid2))
        {
            state = 9;
            return;
        }
        // A wall in one column pushes the actor one tile away from it.
        if(solid1)
        {
            tileX2++;
            posX = tileX2 << 12;
        }
        if(solid2)
        {
            tileX2--;
            posX = tileX2 << 12;
        }
        // After more than 6 tiles of fall no ledge can be caught.
        if(posY - stateData[3] > 24576)
            return;
        // Tries three landing columns on the facing side and hangs on the first one that matches,
        // one row lower.
        int offset = 999;
        if((flags & 1) != 0)
        {
            if(isFloorPatternAhead(tileX2 - 1, tileX2 - 0, tileY - 2, tileY - 3))
                offset = 1;
            else
            if(isFloorPatternAhead(tileX2 - 2, tileX2 - 1, tileY - 2, tileY - 3))
                offset = 0;
            else
            if(isFloorPatternAhead(tileX2 - 3, tileX2 - 2, tileY - 2, tileY - 3))
                offset = -1;
        } else
        if(isFloorPatternAhead(tileX2 + 0, tileX2 - 1, tileY - 2, tileY - 3))
            offset = -1;
        else
        if(isFloorPatternAhead(tileX2 + 1, tileX2 + 0, tileY - 2, tileY - 3))
            offset = 0;
        else
        if(isFloorPatternAhead(tileX2 + 2, tileX2 + 1, tileY - 2, tileY - 3))
            offset = 1;
        if(offset != 999)
        {
            posX = tileX2 + offset << 12;
            posY = (tileY + 1 << 12) + 3840;
            flags &= 0xfffdffff;
            state = 10;
            setAnim(36);
        }
    }

    /**
     * Builds bitmasks of blocked rows 0–5 for the column ahead and the two columns under the
     * actor, then checks the tallest steps first. Example: (first & 7) == 1 means row 0 is blocked
     * and rows 1–2 are free, a 1-tile step. Negative results mean the step is in the actor's own
     * column, so x moves back a tile. No obstacle jumps, and anything else bumps with 10.
     */
    private final int chooseUpMove()
    {
        int tileX2 = (posX + 2048) >> 12;
        int frontX = tileX2 + ((flags & 1) == 0 ? 1 : -2);
        int ty = posY >> 12;
        int first = 0;
        int second = 0;
        int third = 0;
        for(int i = 0; i < 6; i++)
        {
            if(isBlockedTile(GameObject.tileAt(frontX, ty - i)))
                first |= 1 << i;
            if(isBlockedTile(GameObject.tileAt(tileX2 + ((flags & 1) == 0 ? 0 : -1), ty - i)))
                second |= 1 << i;
            if(isBlockedTile(GameObject.tileAt(tileX2 + ((flags & 1) == 0 ? -1 : 0), ty - i)))
                third |= 1 << i;
        }

        int dir;
        if((first & 0x70) == 16 && (second & 0x70) == 0)
            dir = 5;
        else
        if((second & 0x70) == 16 && (third & 0x70) == 0)
            dir = -5;
        else
        if((first & 0x38) == 8 && (second & 0x38) == 0)
            dir = 4;
        else
        if((second & 0x38) == 8 && (third & 0x38) == 0)
            dir = -4;
        else
        if((first & 0x1c) == 4 && (second & 0x1c) == 0)
            dir = 3;
        else
        if((first & 0xe) == 2 && (second & 0xe) == 0)
            dir = 2;
        else
        if((first & 7) == 1 && (second & 7) == 0)
            dir = 1;
        else
        if((first & 7) == 0 && (second & 7) == 0)
        {
            state = 8;
            stateTimer = 1;
            return 0;
        } else
        {
            enterState(10, 1);
            return 6;
        }
        if(dir < 0)
        {
            if((flags & 1) == 0)
                tileX2--;
            else
                tileX2++;
            dir = -dir;
        }
        posX = tileX2 << 12;
        posY = (ty << 12) + 3840;
        if(dir < 4)
            return startStepUp(dir);
        else
            return startHop(dir);
    }

    /**
     * Each jump tick first looks for a ledge to catch two rows up; animation 23 also checks one
     * row up and a floor to step onto. It then checks for a wall (stop) and for floor (land).
     * Otherwise the stage advances: 23 moves to tumble or falling 24 when it ends, and 24/77 end
     * idle.
     */
    private final void updateJumpArc(int jumpAnim)
    {
        setAnim(jumpAnim);
        revertIfBlocked();
        int tileX1 = (posX + 2048) >> 12;
        int frontX = tileX1 + ((flags & 1) == 0 ? 1 : -2);
        int ty = posY >> 12;
        int dir = 999;
        int heightOffset = 2;
        if((flags & 1) != 0)
        {
            if(isFloorPatternAhead(tileX1, tileX1 + 1, ty - 2, ty - 3))
                dir = 2;
            else
            if(isFloorPatternAhead(tileX1 - 1, tileX1, ty - 2, ty - 3))
                dir = 1;
            else
            if(isFloorPatternAhead(tileX1 - 2, tileX1 - 1, ty - 2, ty - 3))
                dir = 0;
            else
            if(jumpAnim == 23)
                if(isFloorPatternAhead(tileX1, tileX1 + 1, ty - 3, ty - 4))
                {
                    dir = 2;
                    heightOffset = 1;
                } else
                if(isFloorPatternAhead(tileX1 - 1, tileX1, ty - 3, ty - 4))
                {
                    dir = 1;
                    heightOffset = 1;
                } else
                if(isFloorPatternAhead(tileX1 - 2, tileX1 - 1, ty - 3, ty - 4))
                {
                    dir = 0;
                    heightOffset = 1;
                } else
                if(isFloorPattern(tileX1, tileX1 + 1, ty - 1, ty - 2))
                {
                    dir = 2;
                    heightOffset = 0;
                } else
                if(isFloorPattern(tileX1 - 1, tileX1, ty - 1, ty - 2))
                {
                    dir = 1;
                    heightOffset = 0;
                } else
                if(isFloorPattern(tileX1 - 2, tileX1 - 1, ty - 1, ty - 2))
                {
                    dir = 0;
                    heightOffset = 0;
                }
        } else
        if(isFloorPatternAhead(tileX1 - 1, tileX1 - 2, ty - 2, ty - 3))
            dir = -2;
        else
        if(isFloorPatternAhead(tileX1, tileX1 - 1, ty - 2, ty - 3))
            dir = -1;
        else
        if(isFloorPatternAhead(tileX1 + 1, tileX1, ty - 2, ty - 3))
            dir = 0;
        else
        if(jumpAnim == 23)
            if(isFloorPatternAhead(tileX1 - 1, tileX1 - 2, ty - 3, ty - 4))
            {
                dir = -2;
                heightOffset = 1;
            } else
            if(isFloorPatternAhead(tileX1, tileX1 - 1, ty - 3, ty - 4))
            {
                dir = -1;
                heightOffset = 1;
            } else
            if(isFloorPatternAhead(tileX1 + 1, tileX1, ty - 3, ty - 4))
            {
                dir = 0;
                heightOffset = 1;
            } else
            if(isFloorPattern(tileX1 - 1, tileX1 - 2, ty - 1, ty - 2))
            {
                dir = -2;
                heightOffset = 0;
            } else
            if(isFloorPattern(tileX1, tileX1 - 1, ty - 1, ty - 2))
            {
                dir = -1;
                heightOffset = 0;
            } else
            if(isFloorPattern(tileX1 + 1, tileX1, ty - 1, ty - 2))
            {
                dir = 0;
                heightOffset = 0;
            }
        if(dir != 999)
        {
            posX = tileX1 + dir << 12;
            // Row ty + heightOffset, less 1 px so the actor sits just above it.
            posY = (ty + heightOffset << 12) - 256;
            flags &= 0xfffdffff;
            if(heightOffset == 0)
                startStepUp(1);
            else
            {
                state = 10;
                setAnim(36);
            }
            return;
        }
        boolean blocked = isBlockedTile(GameObject.tileAt(frontX, ty));
        boolean bodyBlocked = isBlockedTile(GameObject.tileAt(frontX, ty - 1));
        if(blocked || bodyBlocked)
        {
            posX = tileX1 << 12;
            state = 1;
            return;
        }
        boolean grounded = isSolidTile(GameObject.tileAt(tileX1, ty));
        boolean groundedBack = isSolidTile(GameObject.tileAt(tileX1 - 1, ty));
        if(grounded || groundedBack)
        {
            posX = tileX1 << 12;
            posY = (ty << 12) - 256;
            enterState(29, 1);
            return;
        }
        switch(jumpAnim)
        {
        case 24:
        case 77:
            if(isFrameFinished())
            {
                state = 1;
                return;
            }
            if(canTumble())
            {
                stateTimer = 5;
                updateJump();
                return;
            }
            break;

        default:
            if(isFrameFinished())
                if(canTumble())
                    stateTimer = 5;
                else
                    stateTimer = 2;
            break;
        }
    }

    /**
     * True for up, or for the diagonal that points toward the facing.
     */
    private static final boolean hasDirectionalInput(int input, int currentFlags)
    {
        if((input & 0x404) != 0)
            return true;
        if((input & 8) != 0 && (currentFlags & 1) == 0)
            return true;
        return (input & 2) != 0 && (currentFlags & 1) != 0;
    }

    /**
     * Needs a held direction, at least 10 energy, and the actor standing in tile pattern 6.
     * updateJump charges the 10.
     */
    private final boolean canTumble()
    {
        return hasDirectionalInput(GameCanvas.keysHeld, flags) && stateData[5] >= 10 && 6 == GameObject.tileAt(posX >> 12, posY >> 12);
    }

    /**
     * Lowers the actor to 1 px above the next row when either column has a blocked tile two rows
     * up and a free one just above the head, so the jump test starts level with the ledge.
     */
    private final void snapToLedge()
    {
        int tileX1 = (posX + 2048) >> 12;
        int ty = posY >> 12;
        if(isBlockedTile(GameObject.tileAt(tileX1, ty - 2)) && !isBlockedTile(GameObject.tileAt(tileX1, ty - 1)) || isBlockedTile(GameObject.tileAt(tileX1 - 1, ty - 2)) && !isBlockedTile(GameObject.tileAt(tileX1 - 1, ty - 1)))
            posY = (ty + 1 << 12) - 256;
    }

    /**
     * stateTimer is the jump stage: 0/1 rise, 2 falls, 5 tumbles or falls to 7, 6 is the bounce
     * off a stomped enemy, and 7 is the 77 fall.
     */
    private final void updateJump()
    {
        switch(stateTimer)
        {
        default:
            break;

        case 0:
            snapToLedge();
            updateJumpArc(23);
            break;

        case 1:
            snapToLedge();
            updateJumpArc(23);
            break;

        case 2:
            updateJumpArc(24);
            break;

        case 5:
            if(canTumble())
            {
                stateData[5] -= 10;
                updateJumpArc(39);
            } else
            {
                stateTimer = 7;
                updateJump();
            }
            return;

        case 6:
            setAnim(62);
            if(isFrameFinished())
            {
                setAnim(62);
                stateTimer = 2;
            }
            return;

        case 7:
            updateJumpArc(77);
            break;
        }
    }

    private final void updateDeath()
    {
        // A hero dying while riding first releases the climbable and drops its anchor.
        if((flags & 0x40000) != 0)
        {
            linkedActor.state = 0;
            state = 1;
            stateData[0] = 0;
            flags &= 0xfffbffff;
        }
        if(checkGround(false))
            return;
        setAnim(30);
        // The sound repeats on every tick spent on frame 0.
        if(frame == 0)
            GameCanvas.playSound(3);
    }

    /**
     * Probes headroom 32 px toward +x and 64 px up before the climb. Without it the climb ends
     * crouched.
     */
    private final void startClimbUp()
    {
        posX += 8192;
        posY -= 16384;
        if(!isSpotClear(true))
            flags |= 0x20000;
        posX -= 8192;
        posY += 16384;
        enterState(37, 1);
    }

    private final void updateHang()
    {
        setAnim(36);
        posX = (posX + 2048) & 0xfffff000;
        // With no up input: down grabs a free climbable ahead whose top lies 16–48 px above, else
        // drops to idle.
        if((GameCanvas.keysPressed & 0x404) == 0 && !pressedUpForward() && !pressedBack())
        {
            if((GameCanvas.keysPressed & 0x900) != 0)
            {
                for(int i = 0; i < GameCanvas.climbableCount; i++)
                {
                    GameObject other = GameCanvas.climbables[i];
                    if(other.state == 0 && isInFront(other) && Math.abs(posX - other.posX) < 8192 && posY - other.posY > 4096 && posY - other.posY < 12288)
                    {
                        state = 11;
                        return;
                    }
                }

                state = 1;
            }
            return;
        }
        startClimbUp();
    }

    /**
     * After 45, attaches to the first free climbable within 32 px across and 64 px in height.
     * Rider slot 0 is used when the top is at most 48 px up, else slot 2.
     */
    public final void updateReachClimbable()
    {
        setAnim(45);
        if(isFrameFinished())
        {
            state = 1;
            for(int i = 0; i < GameCanvas.climbableCount; i++)
            {
                GameObject other = GameCanvas.climbables[i];
                if(other.state == 0 && Math.abs(posX - other.posX) < 8192 && Math.abs(posY - other.posY) < 16384)
                {
                    if(posY - other.posY <= 12288)
                        other.stateData[1] = 0;
                    else
                        other.stateData[1] = 2;
                    other.state = 1;
                    other.linkedActor = this;
                    linkedActor = other;
                    state = 1;
                    setAnim(40);
                    flags |= 0x40000;
                    break;
                }
            }

        }
    }

    /**
     * Once armed (state 2), each time the child is gone it decrements hp. Below zero it sends its
     * event code in stateTimer and stops. The 50% roll writes stateData[4], which the spawned
     * enemy reads as args[4], so it sets that enemy's facing bit.
     */
    private final void updateSummonSpawner()
    {
        if(state == 2 && linkedActor == null)
        {
            hp--;
            if(hp < 0)
            {
                GameCanvas.onEvent(stateTimer, 0);
                state = 1;
                return;
            }
            if(rollChance(50))
                stateData[4] = 0;
            else
                stateData[4] = 1;
            linkedActor = new GameObject(0x70002, 0, posX >> 8, (posY >> 8) - 8, stateData);
            linkedActor.flags |= 0xc0000000;
            // Group -2 stops updateWander from clearing the child's top flag bits.
            linkedActor.group = -2;
            linkedActor.state = 1;
            linkedActor.stateTimer = 2;
            linkedActor.stateData[6] = 10;
            int fxSpec[] = {
                1, 0x40000000, 1
            };
            new GameObject(12, 8, posX >> 8, posY >> 8, fxSpec);
        }
    }

    private final void updateCycle()
    {
        int oldState = state;
        // Non-negative durations run on the shared clock, and negative ones wait for commands.
        if(stateData[0] >= 0 && stateData[2] >= 0)
            updateSchedule();
        else
            updateLoopState();
        updateHazard();
        if(kind == 0x20008 && state == 0 && oldState != 0)
        {
            GameCanvas.playSound(-2);
            GameCanvas.playSound(-1);
        }
    }

    /**
     * Countdown mode. A state-0 or state-2 timer of zero or less never expires, so only
     * applyCommand moves the hazard on.
     */
    private final void updateLoopState()
    {
        switch(state)
        {
        default:
            break;

        case 0:
            if(stateTimer > 0)
            {
                stateTimer--;
                if(stateTimer == 0)
                    state = 1;
            }
            break;

        case 1:
            if(isFrameFinished())
            {
                state = 2;
                stateTimer = stateData[2];
            }
            break;

        case 2:
            if(stateTimer > 0)
            {
                stateTimer--;
                if(stateTimer == 0)
                    state = 3;
            }
            break;

        case 3:
            if(isFrameFinished())
            {
                state = 0;
                stateTimer = stateData[0];
            }
            break;
        }
        setAnim((stateData[4] << 2) + state);
    }

    /**
     * Phase = (animTick + offset) mod cycle. Example: [0]=20, [1]=4, [2]=30, [3]=4 gives
     * boundaries 20/24/54/58; tick 22 is opening at frame 2 and tick 25 is active. Frame is set
     * directly so the animation follows the clock.
     */
    private final void updateSchedule()
    {
        int seg0 = stateData[0];
        int seg1 = seg0 + stateData[1];
        int seg2 = seg1 + stateData[2];
        int seg3 = seg2 + stateData[3];
        int pos = (GameCanvas.animTick + stateData[5]) % seg3;
        int newFrame = 0;
        if(pos < seg0)
            state = 0;
        else
        if(pos < seg1)
        {
            state = 1;
            newFrame = pos - seg0;
        } else
        if(pos < seg2)
            state = 2;
        else
        {
            state = 3;
            newFrame = pos - seg2;
        }
        setAnim((stateData[4] << 2) + state);
        frame = newFrame;
    }

    /**
     * Kind 6 in state 0 deals 30 damage over all its copies, with the box trimmed 4 px on the
     * right. Kind 0x20008 pushes actors out of its box at every state, trimmed 4 px each side, and
     * links the hero while closed.
     */
    private final void updateHazard()
    {
        if(kind == 6)
        {
            if(state == 0)
            {
                int[] box = computeHitBox();
                box[2] -= 1024;
                if(stateData[7] > 0)
                    box[2] += (stateData[6] - 1) * stateData[7];
                else
                    box[0] += (stateData[6] - 1) * stateData[7];
                damageIfOverlap(box, GameObject.hero);
                for(int i = 0; i < GameCanvas.enemyCount; i++)
                    damageIfOverlap(box, GameCanvas.enemies[i]);

            }
        } else
        if(kind == 0x20008)
        {
            int box[] = computeHitBox();
            if(stateData[7] > 0)
                box[2] += (stateData[6] - 1) * stateData[7];
            else
                box[0] += (stateData[6] - 1) * stateData[7];
            box[0] += 1024;
            box[2] -= 1024;
            if(state == 0)
            {
                if(linkedActor == null)
                    linkedActor = GameObject.hero;
            } else
            {
                linkedActor = null;
            }
            pushIfOverlap(box, GameObject.hero);
            for(int i = 0; i < GameCanvas.enemyCount; i++)
                pushIfOverlap(box, GameCanvas.enemies[i]);

        }
    }

    /**
     * The target box is narrowed to 12 px either side of x, its top lowered 4 px, and its bottom
     * capped 8 px below y, then raised 2 px. Riders shift 8 px with their facing.
     */
    private final void damageIfOverlap(int box[], GameObject target)
    {
        if(target.hp <= 0)
            return;
        int hb[] = target.computeHitBox();
        hb[0] = target.posX - 3072;
        hb[2] = target.posX + 3072;
        hb[1] += 1024;
        if(target.posY + 2048 < hb[3])
            hb[3] = target.posY + 2048;
        hb[3] -= 512;
        if((target.flags & 0x40000) != 0)
            if((target.flags & 1) != 0)
            {
                hb[0] += 2048;
                hb[2] += 2048;
            } else
            {
                hb[0] -= 2048;
                hb[2] -= 2048;
            }
        if(overlaps(box, hb))
            target.applyAttack(30);
    }

    /**
     * In state 3 from frame 10 the hazard crushes for 1000. Otherwise the target is pushed 16 px
     * beyond the edge it came from, judged by whether its last x ([1]) was greater or smaller.
     */
    private final void pushIfOverlap(int box[], GameObject target)
    {
        if(target.hp <= 0)
            return;
        int hb[] = target.computeHitBox();
        hb[0] = target.posX - 2048;
        hb[2] = target.posX + 2048;
        if(overlaps(box, hb))
        {
            if(state == 3 && frame >= 10)
            {
                target.applyAttack(1000);
                return;
            }
            int pivot = (box[0] + box[2]) >> 1;
            if(target.stateData[1] > target.posX)
                pivot = box[0];
            if(target.stateData[1] < target.posX)
                pivot = box[2];
            if(target.posX > pivot)
            {
                if(target.posX < box[2] + 4096)
                    target.posX = box[2] + 4096;
            } else
            if(target.posX > box[0] - 4096)
                target.posX = box[0] - 4096;
        }
    }

    /**
     * Commands come from handleEvent. -2 in stateData[0] or [2] lets commands 0/1 open and close
     * directly. Commands 2 and 3 count stateData[8] toward the limit in [5] and back to 0.
     */
    private final void applyCommand(int command)
    {
        int nextState = 0;
        switch(command)
        {
        case 0:
            if(stateData[0] == -2)
                nextState = 2;
            else
            if(stateData[2] == -2)
                nextState = 1;
            else
            if(state == 0 && stateData[0] == -1)
                nextState = 2;
            else
            if(state == 2 && stateData[2] == -1)
                nextState = 1;
            break;

        case 1:
            if(stateData[0] == -2)
                nextState = 1;
            else
            if(stateData[2] == -2)
                nextState = 2;
            break;

        case 2:
            stateData[8]++;
            if(stateData[8] == stateData[5])
                applyCommand(0);
            break;

        case 3:
            stateData[8]--;
            if(stateData[8] == 0)
                applyCommand(1);
            break;
        }
        // nextState 1 closes and 2 opens. An open or close under way reverses at the mirrored
        // frame: with 8 opening frames (cnt 7) at frame 2 and 5 closing frames (newCnt 4) the
        // frame becomes 4·(7−2)/7 = 2.
        switch(nextState)
        {
        case 1:
            switch(state)
            {
            case 2:
                stateTimer = 0;
                state = 3;
                setAnim(stateData[4] * 4 + state);
                break;

            case 1:
                stateTimer = 0;
                state = 3;
                int oldFrame = frame;
                int cnt = sprites.getFrameCount(animId) - 1;
                setAnim(stateData[4] * 4 + state);
                int newCnt = sprites.getFrameCount(animId) - 1;
                if(cnt == 0)
                    frame = newCnt;
                else
                    frame = (newCnt * (cnt - oldFrame)) / cnt;
                break;
            }
            break;

        case 2:
            switch(state)
            {
            case 0:
                stateTimer = 0;
                state = 1;
                setAnim(stateData[4] * 4 + state);
                return;

            case 3:
                stateTimer = 0;
                state = 1;
                int oldFrame = frame;
                int cnt = sprites.getFrameCount(animId) - 1;
                setAnim(stateData[4] * 4 + state);
                int newCnt = sprites.getFrameCount(animId) - 1;
                if(cnt == 0)
                    frame = newCnt;
                else
                    frame = (newCnt * (cnt - oldFrame)) / cnt;
                return;
            }
            break;
        }
    }

    /**
     * An occupied climbable passes input to the riding hero and then places it. A free one catches
     * a jumping or falling hero that is not already riding.
     */
    private final void updateClimbable()
    {
        if(state == 1)
        {
            if(linkedActor == GameObject.hero)
                GameObject.hero.handleLinkedInput();
            if(state == 1)
                placeRider(linkedActor);
        }
        if(GameObject.hero.state != 8 && GameObject.hero.state != 7 || GameObject.hero.linkedActor == this || (GameObject.hero.flags & 0x40000) != 0 || state != 0)
            return;
        int slot = climbSlot(GameObject.hero);
        if(slot >= 0)
        {
            GameCanvas.setDelay(4);
            stateData[1] = slot;
            state = 1;
            linkedActor = GameObject.hero;
            GameObject.hero.linkedActor = this;
            placeRider(GameObject.hero);
            GameObject.hero.flags |= 0x40000;
            GameObject.hero.clearComboState();
            GameObject.hero.state = 1;
            GameObject.hero.setAnim(40);
        }
    }

    /**
     * The rider hangs 3 px right of the climbable and 40 px plus 8 px per slot below its top. The
     * hero's anchor [0] is set to that y so snapToFloor and checkGround leave it alone.
     */
    private final void placeRider(GameObject rider)
    {
        int offset = stateData[1] * 2048;
        rider.posX = posX + 768;
        rider.posY = posY + offset + 10240;
        if(rider == GameObject.hero)
        {
            rider.stateData[0] = rider.posY;
            rider.stateData[1] = rider.posX;
            rider.stateData[2] = rider.posY;
        }
    }

    /**
     * Releases both links and starts jump stage 0 on the same tick.
     */
    private final void jumpOffClimbable()
    {
        linkedActor.state = 0;
        linkedActor.linkedActor = null;
        stateData[0] = 0;
        state = 8;
        stateTimer = 0;
        flags &= 0xfffbffff;
        clearComboState();
        updateJump();
    }

    private final void handleLinkedInput()
    {
        GameObject linked = linkedActor;
        // Side keys only flip the facing while riding.
        if((GameCanvas.keysPressed & 0x3050) != 0)
        {
            flags ^= 1;
            if((GameCanvas.keyLatch & 1) == 0)
                GameCanvas.keyLatch = 0;
            return;
        }
        // Up-diagonals jump off toward their side.
        if((GameCanvas.keysPressed & 2) != 0)
        {
            flags |= 1;
            jumpOffClimbable();
        } else
        if((GameCanvas.keysPressed & 8) != 0)
        {
            flags &= 0xfffffffe;
            jumpOffClimbable();
        } else
        if((GameCanvas.keysHeld & 0x404) != 0)
            if(animId != 40 && (animId != 41 || frame != 0))
            {
                if(animId != 41)
                    if(isFrameFinished())
                        setAnim(40);
            } else
            {
                clearComboState();
                // Climbing moves two slots up (16 px) at a time. At the top it looks for floor on
                // either side, prefering the facing side, and mounts it with 43 (two rows) or 44
                // (one row).
                if(linked.stateData[1] - 2 >= 0)
                {
                    linked.stateData[1] -= 2;
                    setAnim(41);
                } else
                {
                    int tx = linked.posX >> 12;
                    int ty = linked.posY >> 12;
                    int dir = 0;
                    if((flags & 1) != 0)
                    {
                        if(isFloorPattern(tx, tx + 1, ty - 2, ty - 3))
                            dir = -2;
                        else
                        if(isFloorPattern(tx, tx + 1, ty - 1, ty - 2))
                            dir = -1;
                        else
                        if(isFloorPattern(tx, tx - 1, ty - 2, ty - 3))
                            dir = 2;
                        else
                        if(isFloorPattern(tx, tx - 1, ty - 1, ty - 2))
                            dir = 1;
                    } else
                    if(isFloorPattern(tx, tx - 1, ty - 2, ty - 3))
                        dir = 2;
                    else
                    if(isFloorPattern(tx, tx - 1, ty - 1, ty - 2))
                        dir = 1;
                    else
                    if(isFloorPattern(tx, tx + 1, ty - 2, ty - 3))
                        dir = -2;
                    else
                    if(isFloorPattern(tx, tx + 1, ty - 1, ty - 2))
                        dir = -1;
                    if(dir != 0)
                    {
                        linked.state = 0;
                        linked.linkedActor = null;
                        stateData[0] = 0;
                        flags &= 0xfffbffff;
                        if(dir > 0)
                        {
                            flags &= 0xfffffffe;
                        } else
                        {
                            flags |= 1;
                            dir = -dir;
                        }
                        enterState(dir != 2 ? 44 : 43, 1);
                    } else
                    {
                        setAnim(40);
                    }
                }
            }
        else
        if((GameCanvas.keysHeld & 0x900) != 0)
        {
            // Climbing down stops four slots before the end, then lets go and clears the pressed
            // keys so the same press does nothing more.
            if(linked.stateData[1] + 2 <= linked.stateData[0] - 4)
            {
                linked.stateData[1] += 2;
                setAnim(42);
                clearComboState();
            } else
            {
                linked.state = 0;
                state = 1;
                stateData[0] = 0;
                flags &= 0xfffbffff;
                clearComboState();
                GameCanvas.keysPressed = 0;
            }
        } else
        if(animId != 40 && isFrameFinished())
            setAnim(40);
        if((GameCanvas.keyLatch & 1) == 0)
            GameCanvas.keyLatch = 0;
    }

    /**
     * True when the left column is solid at bodyY and free at groundY, and the right column is
     * free at both rows.
     */
    public static final boolean isFloorPattern(int left, int right, int bodyY, int groundY)
    {
        if(isSolidTile(GameObject.tileAt(left, bodyY)) && !isSolidTile(GameObject.tileAt(left, groundY)) && !isSolidTile(GameObject.tileAt(right, bodyY)) && !isSolidTile(GameObject.tileAt(right, groundY)))
            return true;
        else
            return false;
    }

    /**
     * Also requires three free rows below bodyY in the right column.
     */
    public static final boolean isFloorPatternAhead(int left, int right, int bodyY, int aheadY)
    {
        if(isFloorPattern(left, right, bodyY, aheadY) && !isSolidTile(GameObject.tileAt(right, bodyY + 1)) && !isSolidTile(GameObject.tileAt(right, bodyY + 2)) && !isSolidTile(GameObject.tileAt(right, bodyY + 3)))
            return true;
        else
            return false;
    }

    /**
     * Returns -1 when the target is above the top, beyond the length-based range across, or more
     * than 64 px below the end, or when its narrowed box misses the climbable's strip. Otherwise
     * the slot is the depth below top minus 24 px in 8-px units, clamped to length−5 and rounded
     * down to even: 50 px gives (12800−6144)/2048 = 3, then 2.
     */
    private final int climbSlot(GameObject target)
    {
        int dy;
        if(target.posY < posY)
            return -1;
        int range = 2048 * stateData[0];
        if(target.posX > posX + range)
            return -1;
        if(target.posX < posX - range)
            return -1;
        if(target.posY > posY + range + 16384)
            return -1;
        int box[] = target.computeHitBox();
        box[0] = target.posX - 3072;
        box[2] = target.posX + 3072;
        boxBuffer[0] = posX - 1024;
        boxBuffer[2] = posX + 1024;
        boxBuffer[1] = posY;
        boxBuffer[3] = posY + range;
        if(!overlaps(box, boxBuffer))
            return -1;
        if((dy = (target.posY - posY - 6144) / 2048) < 0)
            dy = 0;
        if(dy > stateData[0] - 5)
            dy = stateData[0] - 5;
        return dy & 0xfffe;
    }

    /**
     * stateTimer 1 means the hero is inside. Once inside it stays so until the hero leaves a
     * region grown by 16 px on every side, so border jitter does not refire. A dead hero resets
     * it.
     */
    private final void checkHeroOverlap()
    {
        if(GameObject.hero.hp <= 0)
        {
            stateTimer = 0;
            return;
        }
        int hb[] = GameObject.hero.computeHitBox();
        if(kind == 0x80010 && stateData[2] == 600)
        {
            hb[0] = GameObject.hero.posX - 2048;
            hb[2] = GameObject.hero.posX + 2048;
            hb[1] += 1024;
            hb[3] -= 1024;
        }
        int checkX = stateData[0];
        int checkY = stateData[1];
        if(stateTimer != 0)
        {
            if(hb[0] > checkX + 4096 || hb[2] < posX - 4096 || hb[1] > checkY + 4096 || hb[3] < posY - 4096)
                stateTimer = 0;
            return;
        }
        if(hb[0] > checkX || hb[2] < posX || hb[1] > checkY || hb[3] < posY)
            return;
        stateTimer = 1;
    }

    private final void updateGate()
    {
        if(!GameCanvas.triggersEnabled && (flags & 0x100000) != 0)
            return;
        int wasInside = stateTimer;
        checkHeroOverlap();
        // Code 600 is a repelling wall. Inside, the hero is pushed 4 px away from the box's
        // middle, takes 20 damage and is forced to fall.
        if(stateData[2] == 600)
        {
            if(stateTimer == 1 && GameObject.hero.hp > 0)
            {
                int midX = (stateData[0] + posX) / 2;
                if(GameObject.hero.posX < midX)
                    GameObject.hero.posX -= 1024;
                else
                    GameObject.hero.posX += 1024;
                GameObject.hero.stateData[1] = posX;
                GameObject.hero.stateData[2] = posY;
                GameObject.hero.applyAttack(20);
                if(GameObject.hero.state != 7)
                {
                    GameObject.hero.stateData[4] = 0;
                    GameObject.hero.state = 7;
                }
            }
        } else
        if(wasInside == 0 && stateTimer == 1)
        {
            // Code 255 waits 20 ticks while any enemy is in view, or 30 while a target is within
            // 96 px. Each waiting tick clears the inside flag, so the next tick counts as a fresh
            // entry.
            if(stateData[2] == 255)
            {
                for(int i = 0; i < GameCanvas.enemyCount; i++)
                    if(GameCanvas.enemies[i].hasSense(4))
                        hp = 20;

            }
            if(stateData[2] == 255 && (rearTarget != null && Math.abs(rearTarget.posX - GameObject.hero.posX) < 24576 || frontTarget != null && Math.abs(frontTarget.posX - GameObject.hero.posX) < 24576))
                hp = 30;
            if(hp > 0)
            {
                hp--;
                stateTimer = 0;
                return;
            }
            if(stateData[2] != 0)
                GameCanvas.onEvent(stateData[2], stateData[3]);
            if(stateData[4] != 0)
                GameCanvas.removeObject(this);
        }
    }

    private final void updateCameraSwitch()
    {
        if(GameObject.hero.state == 7)
            return;
        int wasInside = stateTimer;
        checkHeroOverlap();
        // Modes 0/1 keep the hero's facing, 2/3 set the facing bit, and 4/5 clear it. Only mode 0
        // survives use.
        if(wasInside == 0 && stateTimer == 1)
        {
            boolean facingLeft = false;
            switch(stateData[5])
            {
            case 0:
            case 1:
                facingLeft = (GameObject.hero.flags & 1) != 0;
                break;

            case 2:
            case 3:
                facingLeft = true;
                break;

            case 4:
            case 5:
                facingLeft = false;
                break;
            }
            if(stateData[5] != 0)
                GameCanvas.removeObject(this);
            GameCanvas.setCamera(stateData[2], stateData[3], facingLeft, stateData[4]);
        }
    }

    private final void updateHint()
    {
        if(!GameCanvas.triggersEnabled)
            return;
        int wasInside = stateTimer;
        checkHeroOverlap();
        // Entry restarts the hint animation and shows overlay [4]; leaving clears it.
        if(wasInside == 0 && stateTimer == 1)
        {
            frame = 0;
            frameTick = 0;
            if(stateData[4] >= 0)
                GameCanvas.setOverlay(stateData[4]);
        } else
        if(wasInside == 1 && stateTimer == 0)
            if(stateData[4] >= 0)
                GameCanvas.clearOverlay();
    }

    private final void updatePlate()
    {
        int box[] = computeHitBox();
        // The plate box is widened 8 px to the left, and touching is judged by an actor's anchor
        // point.
        box[0] -= 2048;
        boolean touched = false;
        if(containsPoint(GameObject.hero.posX, GameObject.hero.posY, box))
            touched = true;
        for(int i = 0; i < GameCanvas.enemyCount && touched == false; i++)
        {
            scratchActor = GameCanvas.enemies[i];
            if(containsPoint(scratchActor.posX, scratchActor.posY, box))
                touched = true;
        }

        // While touched, stateTimer is -1. Release loads the delay and counts down; the release
        // event fires on the tick it reaches 0. With delay 3 it fires on the fourth untouched
        // tick.
        if(touched)
        {
            if(state == 0)
            {
                state = 1;
                stateTimer = -1;
                GameCanvas.onEvent(stateData[0], stateData[1] != 2 ? 0 : 2);
            } else
            {
                stateTimer = -1;
            }
        } else
        if(state == 1 && stateTimer < 0)
            stateTimer = stateData[2];
        if(state == 1 && stateTimer >= 0)
        {
            if(stateTimer == 0)
            {
                state = 0;
                GameCanvas.onEvent(stateData[0], stateData[1] != 2 ? 1 : 3);
            }
            stateTimer--;
        }
        frame = (stateData[1] << 1) + state;
    }

    private final void updatePickup()
    {
        switch(state)
        {
        default:
            break;

        case 0:
            // stateTimer 0 heals the hero fully and resets the displayed bars. Variant 2 with hp 0
            // hides and flags itself for 100 ticks in state 1, then reappears. Every other pickup
            // is removed.
            if(overlaps(GameObject.hero.computeHitBox(), computeHitBox()))
            {
                GameCanvas.playSound(7);
                if(stateTimer == 0)
                {
                    GameObject.hero.hp = 100;
                    GameObject.hero.stateData[5] = 100;
                    GameCanvas.shownHp = 0;
                    GameCanvas.shownEnergy = 0;
                }
                int fxSpec[] = {
                    3, 0x40000000, 2
                };
                new GameObject(12, 4, GameObject.hero.posX >> 8, GameObject.hero.posY >> 8, fxSpec);
                if(hp == 0 && stateTimer == 2)
                {
                    hp = 100;
                    flags |= 0x40800000;
                    state = 1;
                } else
                {
                    GameCanvas.removeObject(this);
                }
            }
            break;

        case 1:
            hp--;
            if(hp <= 0)
            {
                hp = 0;
                flags &= 0xbf7fffff;
                state = 0;
            }
            break;

        case 3:
            hp--;
            if(hp <= 0)
                GameCanvas.removeObject(this);
            break;
        }
    }

    /**
     * Both columns must be free on the foot row and the row above. checkHead also requires the row
     * above that.
     */
    private final boolean isSpotClear(boolean checkHead)
    {
        int tx = (posX + 2048) >> 12;
        int ty = posY >> 12;
        if(!isBlockedTile(GameObject.tileAt(tx, ty)) && !isBlockedTile(GameObject.tileAt(tx, ty - 1)) && !isBlockedTile(GameObject.tileAt(tx - 1, ty)) && !isBlockedTile(GameObject.tileAt(tx - 1, ty - 1)))
        {
            if(checkHead && (isBlockedTile(GameObject.tileAt(tx, ty - 2)) || isBlockedTile(GameObject.tileAt(tx - 1, ty - 2))))
                return false;
            return true;
        }
        return false;
    }

    /**
     * Enemy wall recovery. When the body overlaps blocked tiles it returns to the last good
     * position. A fall ends in guard, normal states go to guard with a one-tick timer and show
     * again, and knocked states go down for 14 ticks. The enemy dies instead when hp is gone or
     * its body is still inside a wall.
     */
    private final void applyGravity()
    {
        if(state == 11)
            return;
        if(!isSpotClear(true))
        {
            posX = stateData[1];
            posY = stateData[2];
            if(state == 7)
            {
                state = 3;
                stateTimer = 0;
                return;
            }
            int tx = (posX + 2048) >> 12;
            int ty = posY >> 12;
            if(state != 6 && state != 16 && state != 4 && state != 5 && state != 12)
            {
                state = 3;
                stateTimer = 0;
                stateData[6] = 1;
                flags &= 0xff7fffff;
            } else
            {
                if(hp > 0)
                {
                    state = 4;
                    setAnim(71);
                } else
                {
                    state = 10;
                    setAnim(73);
                }
                flags |= 0xc0000000;
                if(isBlockedTile(GameObject.tileAt(tx, ty)) || isBlockedTile(GameObject.tileAt(tx - 1, ty)))
                {
                    state = 10;
                    setAnim(73);
                    return;
                }
                snapToFloor();
                setAnimTimer(14);
            }
            if(hp <= 0)
            {
                state = 10;
                snapToFloor();
            }
        }
    }

    /**
     * Not in state 11. It records the fall start unless already falling. One-sided support moves x
     * a tile toward the open column and starts a fall, as does no support. Returns true when a
     * fall started.
     */
    private final boolean resolveGroundFall()
    {
        if(state != 11)
        {
            int tx = (posX + 2048) >> 12;
            int ty = posY >> 12;
            boolean blockedRight = isBlockedTile(GameObject.tileAt(tx, ty + 1));
            boolean blockedLeft = isBlockedTile(GameObject.tileAt(tx - 1, ty + 1));
            if(state != 7)
                stateData[15] = posY;
            if(blockedRight & !blockedLeft)
            {
                posX -= 4096;
                state = 7;
                flags |= 0xc0000000;
                return true;
            }
            if(!blockedRight & blockedLeft)
            {
                posX += 4096;
                state = 7;
                flags |= 0xc0000000;
                return true;
            }
            if(!blockedRight & !blockedLeft)
            {
                state = 7;
                flags |= 0xc0000000;
                return true;
            }
        }
        return false;
    }

    /**
     * Releases the camera focus, removes and counts the enemy, and spawns an effect when fxAnim ≥
     * 0. It ends combat if no enemy remains near, frees any climbable, and clears spawner links so
     * they can spawn again.
     */
    private final void despawn(int fxAnim)
    {
        if(GameCanvas.focusTarget == this)
        {
            GameCanvas.focusMode = 1;
            GameCanvas.focusTarget = null;
            if(GameCanvas.focusState != 0)
                GameCanvas.focusState = 3;
        }
        GameCanvas.removeObject(this);
        GameCanvas.killCount++;
        if(fxAnim >= 0)
        {
            int fxSpec[] = {
                fxAnim, 0x40000000, 1
            };
            new GameObject(12, 8, posX >> 8, (posY >> 8) + 8, fxSpec);
        }
        clearCombatIfNone();
        if(linkedActor != null && linkedActor.kind == 10)
        {
            linkedActor.state = 0;
            linkedActor.linkedActor = null;
            linkedActor = null;
        }
        for(int i = 0; i < GameCanvas.objectCount; i++)
            if(GameCanvas.objects[i].kind == 5 && GameCanvas.objects[i].linkedActor == this)
                GameCanvas.objects[i].linkedActor = null;

        if(stateData[4] == 7 || stateData[4] == 4 || stateData[4] == 5)
        {
            for(int i = 0; i < GameCanvas.enemyCount; i++)
                if((GameCanvas.enemies[i].stateData[4] == 7 || GameCanvas.enemies[i].stateData[4] == 4 || GameCanvas.enemies[i].stateData[4] == 5) && GameCanvas.enemies[i].hasSense(4))
                    return;

        }
    }

    private final void updateLifecycle()
    {
        if(state == 0)
            return;
        // State 17 is the vanish step from updateGuard. After its timer the enemy reappears facing
        // the other way with a puff and guards.
        if(state == 17)
        {
            stateData[6]--;
            if(stateData[6] <= 0)
            {
                flags &= 0xff7fffff;
                flags ^= 1;
                int fxSpec[] = {
                    1, 0x40000000, 1
                };
                new GameObject(12, 8, posX >> 8, (posY >> 8) + 8, fxSpec);
                state = 3;
                stateTimer = 0;
            }
            return;
        }
        if(animId == 0 || animId == 49)
            snapToFloor();
        if((posY >> 12) - 3 >= GameCanvas.mapHeight)
        {
            despawn(-1);
            return;
        }
        // Variants 4 and 7 regain 2 hp per tick.
        if((stateData[4] == 4 || stateData[4] == 7) && hp > 0)
        {
            hp += 2;
            if(hp > maxHp())
                hp = maxHp();
        }
        // Active enemies at zero hp go down for 7 ticks before dying.
        if((state == 1 || state == 2 || state == 3 || state == 11) && hp <= 0)
        {
            state = 4;
            setAnim(71);
            flags |= 0xc0000000;
            setAnimTimer(7);
        }
        switch(state)
        {
        // Downed: slides off edges, counts down, then gets up to chase with its top flag bits
        // cleared, or dies if hp is gone.
        case 4:
            flags |= 0xc0000000;
            if(resolveGroundFall())
                posY += 2048;
            else
                snapToFloor();
            if(hp <= 0)
                stateData[6] = 0;
            stateData[6]--;
            setAnim(71);
            if(stateData[6] <= 0)
                if(hp <= 0)
                {
                    state = 10;
                } else
                {
                    state = 2;
                    stateTimer = 0;
                    stateData[6] = 1;
                    flags &= 0x3fffffff;
                }
            applyFall();
            applyGravity();
            return;

        case 5:
            setAnim(72);
            if(isFrameFinished())
            {
                despawn(4);
                return;
            }
            applyGravity();
            return;

        // Knocked flying: from frame 4 it hits other standing enemies for 5 (0 for variant 5) and
        // knocks them the same way it faces.
        case 6:
            setAnim(68);
            flags |= 0xc0000000;
            if(frame > 3)
            {
                int box[] = computeHitBox();
                for(int i = 0; i < GameCanvas.enemyCount; i++)
                {
                    GameObject other = GameCanvas.enemies[i];
                    if(other.state != 6 && other.state != 12 && other.state != 4 && overlaps(box, other.computeHitBox()))
                    {
                        other.takeDamage(other.stateData[4] == 5 ? 0 : 5, false);
                        other.state = 6;
                        other.flags &= 0xff7fffff;
                        if(((flags ^ other.flags) & 1) != 0)
                            other.flags ^= 1;
                        other.setAnimTimer(7);
                    }
                }

            }
            if(isFrameFinished())
                if(hp <= 0)
                {
                    state = 10;
                    setAnim(73);
                } else
                {
                    state = 4;
                    setAnim(71);
                }
            applyFall();
            applyGravity();
            return;

        // Falls 8 px per tick. Landing after more than 5 tiles kills, and otherwise it resumes the
        // chase.
        case 7:
            if(animId != 68 && animId != 71 && animId != 61)
                setAnim(27);
            flags |= 0xc0000000;
            posY += 2048;
            if(posY >> 12 >= GameCanvas.mapHeight)
            {
                despawn(-1);
                return;
            }
            if(isSolidTile(GameObject.tileAt(posX >> 12, (posY >> 12) + 1)))
            {
                stateData[0] = 0;
                snapToFloor();
                if(posY - stateData[15] > 20480)
                {
                    state = 4;
                    setAnim(71);
                    flags |= 0xc0000000;
                    hp = 0;
                } else
                {
                    state = 2;
                    stateTimer = 0;
                }
                stateData[6] = 7;
                return;
            }
            applyGravity();
            return;

        // Stomped: after the hero's bounce reaches frame 2 it faces away from the hero and enters
        // the finishing state with no hold time.
        case 8:
            if(GameObject.hero.animId == 62)
            {
                if(GameObject.hero.frame >= 2)
                {
                    flags &= 0xfffffffe;
                    flags |= ~GameObject.hero.flags & 1;
                    state = 16;
                    stateData[6] = 0;
                    return;
                }
            } else
            {
                state = 2;
                stateTimer = 0;
            }
            return;

        case 10:
            if(resolveGroundFall())
            {
                posY += 2048;
                setAnim(73);
                return;
            }
            snapToFloor();
            if(isFrameFinished())
                despawn(4);
            return;

        // Thrown: hp drops to 0 and from frame 4 it knocks other enemies facing the opposite way.
        // At its end it lies down for 35 ticks and the camera focus is released. Once it leaves
        // state 12, a hero in stance returns to idle 49.
        case 12:
            setAnim(61);
            flags |= 0xc0000000;
            hp = 0;
            if(frame > 3)
            {
                int box[] = computeHitBox();
                for(int i = 0; i < GameCanvas.enemyCount; i++)
                {
                    GameObject other = GameCanvas.enemies[i];
                    if(other.state != 6 && other.state != 12 && other.state != 4 && overlaps(box, other.computeHitBox()))
                    {
                        other.takeDamage(other.stateData[4] == 5 ? 0 : 5, false);
                        other.state = 6;
                        other.flags &= 0xff7fffff;
                        if(((flags ^ other.flags) & 1) == 0)
                            other.flags ^= 1;
                        other.setAnimTimer(7);
                    }
                }

            }
            if(isFrameFinished())
            {
                state = 4;
                setAnim(71);
                flags |= 0xc0000000;
                flags ^= 1;
                setAnimTimer(35);
                GameCanvas.focusMode = 1;
                GameCanvas.focusTarget = null;
                if(GameCanvas.focusState != 0)
                    GameCanvas.focusState = 3;
            }
            applyGravity();
            if(state != 12)
            {
                GameCanvas.focusMode = 1;
                GameCanvas.focusTarget = null;
                if(GameCanvas.focusState != 0)
                    GameCanvas.focusState = 3;
                if((GameObject.hero.flags & 0x80000) != 0)
                {
                    GameObject.hero.state = 27;
                    GameObject.hero.stateTimer = 49;
                    GameObject.hero.setAnim(49);
                }
            }
            return;

        // Stunned until the timer drops below 0, then it gets up or dies.
        case 14:
            setAnim(70);
            stateData[6]--;
            flags |= 0xc0000000;
            if(stateData[6] < 0)
                if(hp <= 0)
                {
                    state = 10;
                } else
                {
                    state = 2;
                    stateTimer = 0;
                    stateData[6] = 1;
                    flags &= 0x3fffffff;
                }
            applyFall();
            applyGravity();
            return;

        // Held in 70 while the timer is non-negative, then 68 plays and the enemy despawns.
        case 16:
            flags |= 0xc0000000;
            stateData[6]--;
            if(stateData[6] >= 0)
            {
                setAnim(70);
                return;
            }
            setAnim(68);
            hp = 0;
            if(isFrameFinished())
            {
                GameCanvas.focusMode = 1;
                GameCanvas.focusTarget = null;
                if(GameCanvas.focusState != 0)
                    GameCanvas.focusState = 3;
                despawn(4);
            }
            return;

        default:
            break;
        }
        if(resolveGroundFall())
            return;
        // Hit reactions finish before the enemy moves back into guard.
        if(animId == 66 || animId == 67 || animId == 64)
        {
            if(!isFrameFinished())
            {
                applyFall();
                applyGravity();
                return;
            }
            state = 3;
            stateTimer = 0;
            setAnim(49);
            if(stateData[6] < 0)
                stateData[6] = 1;
            applyFall();
            applyGravity();
        }
        int heroAnim = GameObject.hero.animId;
        int contact;
        if((contact = contactKind()) != 0 || (GameObject.hero.flags & 0x40000) != 0)
        {
            GameObject.hero.computeHitBox();
            computeHitBox();
            // Contact counts only within 40 px vertically and 32 px horizontally.
            if(Math.abs(GameObject.hero.posY - posY) < 10240 && Math.abs(posX - GameObject.hero.posX) < 8192)
            {
                // A tumbling hero with bit 4 unlocked stomps the enemy and bounces.
                if(heroAnim == 39 && (inputMask & 4) != 0)
                {
                    state = 8;
                    GameObject.hero.state = 8;
                    GameObject.hero.stateTimer = 6;
                    GameObject.hero.updateJump();
                    GameCanvas.collect(2);
                    applyGravity();
                    return;
                }
                // A hero dropping onto the enemy from above knocks it flying toward the hero.
                if((heroAnim == 24 && GameObject.hero.posY - GameObject.hero.stateData[0] > 6144 && !isInFront(GameObject.hero) || heroAnim == 27 || heroAnim == 26 || (heroAnim == 4 || heroAnim == 6) && posY - GameObject.hero.posY > 6144) && animId != 27 && state != 11)
                {
                    state = 6;
                    setAnimTimer(7);
                    faceTowards(GameObject.hero);
                    applyGravity();
                    return;
                }
                // contact 1 pushes the hero 32 px away. With no floor there the hero goes a
                // further 16 px and stumbles, and it stays put if it would end up in a wall.
                // contact 2 pushes the enemy instead.
                if(contact == 1)
                {
                    int oldX = GameObject.hero.posX;
                    int push = 8192;
                    if(GameObject.hero.posX < posX)
                        push = -8192;
                    GameObject.hero.posX = posX + push;
                    int tx = (GameObject.hero.posX + 2048) >> 12;
                    int ty = GameObject.hero.posY >> 12;
                    if(!isSolidTile(GameObject.tileAt(tx - 1, ty + 1)) || !isSolidTile(GameObject.tileAt(tx, ty + 1)))
                    {
                        GameObject.hero.posX += push >> 1;
                        GameObject.hero.clearComboState();
                        GameObject.hero.enterState(27, 1);
                    }
                    if(!GameObject.hero.isSpotClear(true))
                        GameObject.hero.posX = oldX;
                } else
                if(contact == 2)
                {
                    int oldX = posX;
                    int push = 8192;
                    if(GameObject.hero.posX > posX)
                        push = -8192;
                    posX = GameObject.hero.posX + push;
                    if(!isSpotClear(true))
                        posX = oldX;
                }
            }
            // Marks the hero as in contact, which revertIfUnsupported honours.
            GameObject.hero.flags |= 0x100000;
        }
        switch(state)
        {
        case 1:
            updateWander();
            break;

        case 2:
            updateChase();
            break;

        case 3:
            updateGuard();
            break;
        }
        if(animId == 49)
            applyFall();
        applyGravity();
    }

    private final boolean tryStartGuard()
    {
        if(isCloseTo(stateData[5]))
        {
            state = 3;
            stateTimer = 0;
            stateData[6] = 1;
            return true;
        } else
        {
            return false;
        }
    }

    private final boolean isCloseTo(int range)
    {
        return isInReach(GameCanvas.player, range);
    }

    /**
     * Within range across, within 40 px vertically, and on the side this actor faces, where equal
     * x counts as in front.
     */
    private final boolean isInReach(GameObject target, int range)
    {
        if(Math.abs(posX - target.posX) > range)
            return false;
        if(Math.abs(posY - target.posY) > 10240)
            return false;
        if((flags & 1) == 0)
        {
            if(target.posX < posX)
                return false;
        } else
        if(target.posX > posX)
            return false;
        return true;
    }

    private final void updateWander()
    {
        // Except for spawned children, wandering clears the top flag bits.
        if(group != -2)
            flags &= 0x3fffffff;
        stateData[5] = stateData[12];
        if(tryStartGuard())
            return;
        switch(stateTimer)
        {
        case 0:
            break;

        case 1:
            // Stage 1 walks back to home. When the floor level has changed since home was set, the
            // current spot becomes the new home.
            if(stateData[8] != posY)
            {
                stateData[7] = posX;
                stateData[8] = posY;
                stateTimer = 0;
                return;
            }
            if(Math.abs(posX - stateData[7]) < 4096)
            {
                stateTimer = 0;
                return;
            }
            if(posX < stateData[7])
                flags &= 0xfffffffe;
            else
                flags |= 1;
            setAnim(4);
            return;

        case 2:
            stateData[6]--;
            if(stateData[6] <= 0)
                stateTimer = 1;
            break;

        default:
            return;
        }
        setAnim(0);
    }

    private final void updateChase()
    {
        // Chasing and guarding use twice the base range.
        stateData[5] = stateData[12] << 1;
        // Stage 0 pauses facing the hero, stage 1 advances with 51 while the path ahead is floor,
        // and stage 2 waits after losing sight. Closing to 50 px switches to guard.
        switch(stateTimer)
        {
        default:
            break;

        case 0:
            setAnim(49);
            faceTowards(GameObject.hero);
            stateData[6]--;
            if(stateData[6] <= 0)
                if(!isCloseTo(stateData[5]))
                {
                    state = 1;
                    stateTimer = 1;
                } else
                {
                    stateTimer = 1;
                }
            break;

        case 1:
            if(isCloseTo(12800))
            {
                state = 3;
                stateTimer = 0;
                stateData[6] = 1;
                return;
            }
            if(!isCloseTo(stateData[5]))
            {
                stateTimer = 2;
                setAnimTimer(14);
                return;
            }
            if(isClearPath(3, true))
                setAnim(51);
            else
            {
                stateTimer = 0;
                setAnimTimer(7);
                tryStartGuard();
            }
            break;

        case 2:
            stateData[6]--;
            if(stateData[6] > 0)
                setAnim(49);
            if(stateData[6] <= 0 && !isCloseTo(stateData[5]))
            {
                state = 1;
                stateTimer = 1;
            }
            break;
        }
    }

    /**
     * Blocked by a guarding hero that faces the enemy. It reaches 50 px, and it is skipped while
     * the hero is past the first combo slot.
     */
    private final void tryHitHero(int power)
    {
        if(comboIndex >= 1)
            return;
        if(GameObject.hero.animId == 63 && GameObject.hero.isInFront(this))
            return;
        if(Math.abs(GameObject.hero.posX - posX) <= 12800)
            GameObject.hero.applyAttack(power);
    }

    /**
     * Only the current targets strike; others step back to stage 3. On the first tick of the hit
     * frame a guarding hero that faces the enemy blocks: the hero enters 46, the enemy recoils and
     * the counter window opens. Otherwise the hero takes the damage.
     */
    private final void tryStrike(int anim, int hitFrame, int damage)
    {
        if(this != rearTarget && this != frontTarget)
        {
            stateTimer = 3;
            return;
        }
        if(GameObject.hero.hp <= 0)
            return;
        if(hitCooldown > 0)
            return;
        setAnim(anim);
        if(frame == hitFrame && frameTick == 0 && Math.abs(GameObject.hero.posX - posX) <= 12800)
            if(GameObject.hero.isInFront(this) && GameObject.hero.isGuarding())
            {
                GameObject.hero.state = 46;
                GameObject.hero.stateData[6] = -1;
                stateTimer = 4;
                lastStrikeTick = GameCanvas.animTick;
                GameCanvas.playSound(-1);
                GameCanvas.playSound(5);
            } else
            {
                tryHitHero(damage);
            }
        if(isFrameFinished())
        {
            stateTimer = 3;
            hitCooldown = 6;
        }
    }

    public final void setAnimTimer(int time)
    {
        stateData[6] = time;
    }

    public final void startStrike()
    {
        if(comboIndex >= 1)
            return;
        if(stateTimer != 1)
        {
            state = 3;
            stateTimer = 1;
            setAnimTimer(7);
        }
    }

    private final boolean isStriking(GameObject target)
    {
        if(target == null)
            return false;
        if(target.state == 3 && target.stateTimer == 1)
            return true;
        else
            return false;
    }

    /**
     * Guard loop. It first checks whether another enemy stands within 2 px vertically and 32 px
     * horizontally of the only target, while the hero has no enemy on the other side. If so, this
     * enemy mirrors its x around the hero and vanishes (state 17) there, provided the spot is
     * clear.
     */
    private final void updateGuard()
    {
        stateData[5] = stateData[12] << 1;
        if(stateTimer == 0)
        {
            GameObject target = null;
            if(rearTarget == null && frontTarget != null && frontTarget != this && GameObject.hero.stateData[14] == 1)
                target = frontTarget;
            if(frontTarget == null && rearTarget != null && rearTarget != this && GameObject.hero.stateData[13] == 1)
                target = rearTarget;
            if(target != null && Math.abs(posY - target.posY) < 512 && Math.abs(posX - target.posX) < 8192)
            {
                int oldX = posX;
                posX = 2 * GameObject.hero.posX - posX;
                if(isSpotClear(true))
                {
                    int dustSpec[] = {
                        3, 0x40000000, 1
                    };
                    new GameObject(12, 8, oldX >> 8, (posY >> 8) + 8, dustSpec);
                    flags |= 0x800000;
                    state = 17;
                    setAnim(49);
                    setAnimTimer(7);
                    return;
                }
                posX = oldX;
            }
        }
        switch(stateTimer)
        {
        default:
            break;

        case 0:
            stateData[6]--;
            if(stateData[6] > 0)
                setAnim(49);
            faceTowards(GameObject.hero);
            if(!isCloseTo(25600))
            {
                state = 2;
                stateTimer = 0;
                setAnimTimer(14);
            }
            if(stateData[6] <= 0)
            {
                // Percent roll. [10] strikes, the next [14] steps with 52, the next [13] steps
                // with 51, and the rest wait 7 ticks. Example: 20/30/10 means 0–19 strike, 20–49
                // 52, 50–59 51, 60–99 wait.
                int roll = randomPercent();
                int hDist = Math.abs(GameObject.hero.posX - posX);
                if(roll < stateData[10])
                {
                    if(hitCooldown <= 0 && !isStriking(rearTarget) && !isStriking(frontTarget))
                    {
                        startStrike();
                        return;
                    }
                } else
                if(roll < stateData[10] + stateData[14])
                {
                    if(hDist < 24576 && isClearPath(4, false) && (isFrameFinished() || animId == 49))
                    {
                        setAnim(52);
                        return;
                    }
                } else
                if(roll < stateData[10] + stateData[14] + stateData[13])
                {
                    if(hDist > 12288 && isClearPath(4, true) && (isFrameFinished() || animId == 49))
                    {
                        setAnim(51);
                        return;
                    }
                } else
                {
                    setAnimTimer(7);
                }
            }
            break;

        case 1:
            tryStrike(69, 4, 10);
            break;

        // After a strike it keeps guarding while within 50 px, otherwise it resumes the chase.
        case 3:
            if(isCloseTo(12800))
            {
                setAnim(49);
                stateTimer = 0;
                setAnimTimer(7);
                return;
            }
            state = 2;
            stateTimer = 1;
            break;

        case 4:
            setAnim(65);
            if(isFrameFinished())
            {
                stateTimer = 0;
                setAnimTimer(7);
            }
            break;
        }
    }

    /**
     * Kind 5 spawns a child only when it has none. Values 4 and up in stateData[4] make a minion
     * of variant value-4; otherwise an enemy is built with stateData as its args. In state 1 a hit
     * starts a run of arg spawns.
     */
    public final void handleEvent(int arg)
    {
        switch(kind)
        {
        default:
            return;

        case 5:
            if(linkedActor != null)
                return;
            GameCanvas.playSound(-2);
            if(state == 0)
            {
                if(stateData[4] >= 4)
                {
                    int spec[] = {
                        stateData[4] - 4, posX >> 8, posX >> 8
                    };
                    linkedActor = new GameObject(0x3000d, 7, posX >> 8, posY >> 8, spec);
                    int fxSpec[] = {
                        5, 0x40000000, 1
                    };
                    new GameObject(12, 8, posX >> 8, posY >> 8, fxSpec);
                } else
                {
                    linkedActor = new GameObject(0x70002, 0, posX >> 8, (posY >> 8) - 8, stateData);
                    int spec[] = {
                        1, 0x40000000, 1
                    };
                    new GameObject(12, 8, posX >> 8, posY >> 8, spec);
                }
            }
            if(state == 1)
            {
                state = 2;
                hp = arg;
                return;
            }
            return;

        case 6:
        case 0x20008:
            applyCommand(arg);
            return;

        // An arg of 0 hides, any other shows.
        case 19:
            if(arg == 0)
                flags |= 0x800000;
            else
                flags &= 0xff7fffff;
            break;
        }
    }

    /**
     * Kind 20, and actors that are unanchored or riding, cast the shadow on the first solid tile
     * below. Reaching pattern -1 draws none. Other actors use the tile under their own. A gap of
     * at least 14 px selects the second, wider shadow frame.
     */
    private final void paintShadow(Graphics g)
    {
        if((flags & 0x800000) != 0)
            return;
        int shadowY;
        if(kind == 20 || stateData[0] == 0 || (flags & 0x40000) != 0)
        {
            int tx = (posX + 2048) >> 12;
            int ty = (posY >> 12) - 1;
            // scan down to the first solid tile under either column
            while(true)
            {
                int cur;
                if((cur = GameObject.tileAt(tx, ty)) == -1)
                    return;
                if(!isSolidTile(cur))
                {
                    int pat1;
                    if((pat1 = GameObject.tileAt(tx - 1, ty)) == -1)
                        return;
                    if(!isSolidTile(pat1))
                    {
                        ty++;
                        continue;
                    }
                }
                shadowY = (ty << 12) + 2048;
                break;
            }
        } else
        {
            shadowY = (posY & 0xfffff000) + 4096 + 2048;
        }
        int type = shadowY - posY >= 3584 ? 1 : 0;
        int sx = 4 + (((posX >> 8) * 5) / 8) + (((camera.posX >> 8) * 5) / 8);
        int sy = 9 + (((shadowY >> 8) * 5) / 8) + (((camera.posY >> 8) * 5) / 8);
        GameCanvas.levelSprites[9].drawFrameParts(g, type, sx, sy - 2, 0, 0, 0);
    }

    /**
     * Hero and enemy are drawn 8 px lower and restored after, with each enemy variant drawn in its
     * own palette. Repeated hazards draw stateData[6] copies spaced by [7]. Climbables draw
     * nothing, hints draw at their original spot only while the hero is inside, and kinds 20/19
     * can cast a shadow shifted by their frame offset.
     */
    public final void paintFrame(Graphics g)
    {
        if((flags & 0x800000) != 0)
            return;
        if(kind == 0x40001)
        {
            paintShadow(g);
            posY += 2048;
            paint(g);
            posY -= 2048;
        } else
        if(kind == 0x70002)
        {
            paintShadow(g);
            sprites.activeRemap = stateData[4];
            posY += 2048;
            paint(g);
            posY -= 2048;
            sprites.activeRemap = 0;
        } else
        if(kind == 6 || kind == 0x20008)
        {
            int xSave = posX;
            for(int i = 0; i < stateData[6]; i++)
            {
                paint(g);
                posX += stateData[7];
            }

            posX = xSave;
        } else
        if(kind != 10)
            if(kind == 0x80012)
            {
                if(!GameCanvas.triggersEnabled)
                    return;
                if(stateTimer == 1 && sprites != null)
                {
                    int xSave = posX;
                    posX = stateData[2];
                    int ySave = posY;
                    posY = stateData[3];
                    paint(g);
                    posX = xSave;
                    posY = ySave;
                }
            } else
            if(kind == 20 || kind == 19 && GameCanvas.triggersEnabled)
            {
                if((flags & 0x4000000) != 0 && GameCanvas.shadowPhase >= 0)
                {
                    int xSave = posX;
                    int ySave = posY;
                    int vxSave = velX;
                    int vySave = velY;
                    applyVelocity();
                    paintShadow(g);
                    posX = xSave;
                    posY = ySave;
                    velX = vxSave;
                    velY = vySave;
                }
                sprites.activeRemap = stateTimer;
                paint(g);
                sprites.activeRemap = 0;
            } else
            {
                paint(g);
            }
    }

    private final static int tileAt(int tileX, int tileY)
    {
        return GameCanvas.tileAt(tileX, tileY);
    }

    /**
     * Coordinates in 8-px half tiles, halved to tile indices.
     */
    private final static int tileAtHalf(int tileX, int tileY)
    {
        return GameCanvas.tileAt(tileX >> 1, tileY >> 1);
    }

    /**
     * Only pattern 8 supports standing. isBlockedTile adds -1, so probes outside the map count as
     * walls.
     */
    private final static boolean isSolidTile(int pattern)
    {
        if(pattern == 8)
            return true;
        else
            return false;
    }

    private final static boolean isBlockedTile(int pattern)
    {
        if(pattern == 8)
            return true;
        if(pattern == -1)
            return true;
        else
            return false;
    }

    /**
     * Works on the 8-px grid. It raises the actor 1 px at a time while either of the two half-tile
     * columns at its feet is solid, and returns the pixels lifted.
     */
    private final int liftOutOfWall()
    {
        int tileX2 = ((posX >> 8) - 1) >> 3;
        int tileX1 = posX >> 11;
        int tileY = posY >> 11;
        int lifts = 0;
        int pat1 = GameObject.tileAtHalf(tileX2, tileY);
        int pat2 = GameObject.tileAtHalf(tileX1, tileY);
        if(isSolidTile(pat1) || isSolidTile(pat2))
            do
            {
                lifts++;
                posY -= 256;
                int ty = posY >> 11;
                pat1 = GameObject.tileAtHalf(tileX2, ty);
                pat2 = GameObject.tileAtHalf(tileX1, ty);
            } while(isSolidTile(pat1) || isSolidTile(pat2));
        return lifts;
    }

    /**
     * A 12-int header of id, position, velocity, flags, state, timer, hp and animation, followed
     * by stateData. loadState reads it back in the same order, skips the id and needs stateData to
     * hold at least the saved length.
     */
    public final int[] saveState()
    {
        int len = 0;
        if(stateData != null)
            len = stateData.length;
        int ds[] = new int[12 + len];
        ds[0] = id;
        ds[1] = posX;
        ds[2] = posY;
        ds[3] = velX;
        ds[4] = velY;
        ds[5] = flags;
        ds[6] = state;
        ds[7] = stateTimer;
        ds[8] = hp;
        ds[9] = animId;
        ds[10] = frame;
        ds[11] = frameTick;
        for(int i = 0; i < len; i++)
            ds[12 + i] = stateData[i];

        return ds;
    }

    public final void loadState(int ds[])
    {
        posX = ds[1];
        posY = ds[2];
        velX = ds[3];
        velY = ds[4];
        flags = ds[5];
        state = ds[6];
        stateTimer = ds[7];
        hp = ds[8];
        animId = ds[9];
        frame = ds[10];
        frameTick = ds[11];
        int len = ds.length - 12;
        for(int i = 0; i < len; i++)
            stateData[i] = ds[12 + i];

    }

    /**
     * Skips hidden enemies, enemies that are neither flagged 0x40000000 nor near the hero, dead
     * ones, state 11 and anything more than 16 px off vertically. On each side it keeps the
     * nearest, except that a target in strike animation 69 is not replaced.
     */
    public static final void findTargets()
    {
        rearTarget = null;
        frontTarget = null;
        for(int i = 0; i < GameCanvas.enemyCount; i++)
        {
            scratchActor = GameCanvas.enemies[i];
            if((scratchActor.flags & 0x800000) != 0)
                continue;
            if((scratchActor.flags & 0x40000000) == 0 && !scratchActor.hasSense(1))
                continue;
            if(scratchActor.hp <= 0)
                continue;
            if(Math.abs(GameObject.hero.posY - scratchActor.posY) <= 4096 && scratchActor.state != 11)
                if(GameObject.hero.posX > scratchActor.posX)
                {
                    if(rearTarget == null || rearTarget.posX < scratchActor.posX && rearTarget.animId != 69)
                        rearTarget = scratchActor;
                } else
                if(frontTarget == null || frontTarget.posX > scratchActor.posX && frontTarget.animId != 69)
                    frontTarget = scratchActor;
        }

        // The loop takes rearTarget from the left and frontTarget from the right. After the swap,
        // frontTarget is always the nearest enemy on the side the hero faces and rearTarget the
        // nearest behind, whatever their x order.
        if((GameObject.hero.flags & 1) != 0)
        {
            scratchActor = rearTarget;
            rearTarget = frontTarget;
            frontTarget = scratchActor;
        }
    }

    /**
     * Combat stays on while any enemy is within 24 px vertically and 180 px horizontally, a pickup
     * not in state 3 is in view, or a minion is attacking. Otherwise a hero in stance stands up,
     * or from state 40 returns crouched, or while riding goes back to the climb pose.
     */
    public static final void clearCombatIfNone()
    {
        for(int i = 0; i < GameCanvas.enemyCount; i++)
        {
            scratchActor = GameCanvas.enemies[i];
            if(Math.abs(GameObject.hero.posY - scratchActor.posY) <= 6144 && Math.abs(GameObject.hero.posX - scratchActor.posX) <= 46080)
                return;
        }

        for(int i = 0; i < GameCanvas.objectCount; i++)
        {
            scratchActor = GameCanvas.objects[i];
            if(scratchActor.kind == 15 && scratchActor.state != 3 && scratchActor.hasSense(4))
                return;
        }

        for(int i = 0; i < GameCanvas.objectCount; i++)
        {
            scratchActor = GameCanvas.objects[i];
            if(scratchActor.kind == 0x3000d && (scratchActor.state == 2 || scratchActor.state == 6))
                return;
        }

        if((GameObject.hero.flags & 0x80000) != 0)
        {
            GameObject.hero.clearComboState();
            if((GameObject.hero.flags & 0x40000) == 0)
            {
                if(GameObject.hero.state == 40)
                {
                    GameObject.hero.flags |= 0x20000;
                    GameObject.hero.setAnim(15);
                    GameObject.hero.state = 1;
                } else
                {
                    GameObject.hero.enterState(48, 1);
                }
            } else
            {
                GameObject.hero.setAnim(40);
                GameObject.hero.state = 1;
            }
        }
    }

    public final void updateMinion()
    {
        int hb[] = GameObject.hero.computeHitBox();
        computeHitBox();
        if(stateTimer > 0)
            stateTimer--;
        // A hit counts when the hero's box overlaps, it uses 54, 55, 56 or 59, and it faces the
        // minion, except 56, which must face away.
        if(stateTimer <= 0 && overlaps(boxBuffer, hb) && GameObject.hero.isMinionStrike() && GameObject.hero.isInFront(this) ^ GameObject.hero.animId == 56)
        {
            int fxSpec[] = {
                0, 0x40000000, 1
            };
            new GameObject(12, 7, posX >> 8, posY >> 8, fxSpec);
            hp--;
            if(hp > 0)
            {
                state = 6;
                stateTimer = 7;
            } else
            {
                state = 4;
                flags |= 0x40000000;
            }
        }
        // The hero's box is shrunk 8 px on every side for touch damage.
        hb[0] += 2048;
        hb[2] -= 2048;
        hb[1] += 2048;
        hb[3] -= 2048;
        switch(state)
        {
        default:
            break;

        // Returning home moves 3 px per tick on both axes and switches to the attack run within 4
        // px.
        case 1:
        {
            setAnim(1);
            int dx = 768;
            int dy = 768;
            if(Math.abs(stateData[1] - posX) < 1024 && Math.abs(stateData[2] - posY) < 1024)
            {
                posX = stateData[1];
                posY = stateData[2];
                state = 2;
            }
            if(stateData[1] < posX)
                dx = -768;
            if(stateData[2] < posY)
                dy = -768;
            if(dx < 0)
                flags |= 1;
            else
                flags &= 0xfffffffe;
            posX += dx;
            posY += dy;
            return;
        }

        // Attack run: 4 px per tick toward a point 16 px above the hero. Touching deals 20 damage
        // and sends it home.
        case 2:
        {
            if(overlaps(boxBuffer, hb))
            {
                GameObject.hero.applyAttack(20);
                state = 1;
                return;
            }
            setAnim(1);
            int dx = 1024;
            int dy = 1024;
            int ty = GameObject.hero.posY - 4096;
            if(GameObject.hero.posX < posX)
                dx = -1024;
            if(ty < posY)
                dy = -1024;
            if(dx < 0)
                flags |= 1;
            else
                flags &= 0xfffffffe;
            posX += dx;
            posY += dy;
            return;
        }

        // Falls 8 px per tick, drifting 1 px, until it hits a blocked tile and fades.
        case 4:
            setAnim(2);
            if(isBlockedTile(GameObject.tileAt(posX >> 12, posY >> 12)))
            {
                state = 5;
            } else
            {
                if((flags & 1) == 0)
                    posX -= 256;
                else
                    posX += 256;
                posY += 2048;
            }
            minionDefeated = true;
            return;

        case 5:
            setAnim(2);
            if(isFrameFinished())
                GameCanvas.removeObject(this);
            break;

        // Recoil: moves away from the hero and rises 2 px per tick until the hit timer runs out.
        case 6:
        {
            int dx = 1024;
            setAnim(1);
            if(stateTimer <= 0)
                state = 2;
            if(GameObject.hero.posX > posX)
                dx = -1024;
            posX += dx;
            posY -= 512;
            return;
        }
        }
    }

    public final boolean isMinionStrike()
    {
        if(animId == 54 || animId == 56 || animId == 59 || animId == 55)
            return true;
        else
            return false;
    }

    public final boolean isGuarding()
    {
        if(animId == 63 || animId == 64)
            return true;
        else
            return false;
    }

    /**
     * 0 means ignore, 1 push the hero, 2 push the enemy. A riding hero only counts within 32 px. A
     * stunned enemy, the hero's climbing, attacking and throwing animations, and state 45 ignore
     * contact. 33/37 push the enemy, and 56 pushes unless this is rearTarget.
     */
    public final int contactKind()
    {
        if((GameObject.hero.flags & 0x40000) != 0)
        {
            if(Math.abs(posX - GameObject.hero.posX) > 8192)
                return 0;
            if(Math.abs(posY - GameObject.hero.posY) > 8192)
                return 0;
        }
        if(animId == 70)
            return 0;
        int heroAnim = GameObject.hero.animId;
        if(heroAnim == 37 || heroAnim == 33)
            return 2;
        if(GameObject.hero.state == 45 || heroAnim == 62 || heroAnim == 43 || heroAnim == 44 || heroAnim == 45 || heroAnim == 41 || heroAnim == 42 || heroAnim == 36 || heroAnim == 37 || heroAnim == 30 || heroAnim == 74 || heroAnim == 59 || heroAnim == 38)
            return 0;
        if(heroAnim == 55 || heroAnim == 54 || heroAnim == 57 || heroAnim == 60 || heroAnim == 75)
            return 0;
        if(heroAnim == 56)
        {
            if(this == rearTarget)
                return 0;
            else
                return 2;
        } else
        {
            return 1;
        }
    }

    /**
     * Checks range columns for floor at feet level and three free rows above. It starts at the
     * actor's column and steps toward -x when the facing bit is clear; ahead reverses that.
     */
    public final boolean isClearPath(int range, boolean ahead)
    {
        int curX = posX >> 12;
        int dir = 1;
        if((flags & 1) == 0)
            dir = -1;
        int footY = (posY >> 12) + 1;
        if(ahead)
            dir = -dir;
        for(int i = 0; i < range; i++)
        {
            if(!isSolidTile(GameObject.tileAt(curX, footY)))
                return false;
            if(isBlockedTile(GameObject.tileAt(curX, footY - 1)))
                return false;
            if(isBlockedTile(GameObject.tileAt(curX, footY - 2)))
                return false;
            if(isBlockedTile(GameObject.tileAt(curX, footY - 3)))
                return false;
            curX += dir;
        }

        return true;
    }

    /**
     * Variant 1 has 40 hp, variant 2 has 70, every other variant 100.
     */
    private final int maxHp()
    {
        switch(stateData[4])
        {
        case 1:
            return 40;

        case 2:
            return 70;
        }
        return 100;
    }

    /**
     * Percentile under 100 taken from the shared generator.
     */
    public static final int randomPercent()
    {
        return Math.abs(GameCanvas.random.nextInt()) % 100;
    }

    /**
     * Example: 50 passes about half the time.
     */
    public static final boolean rollChance(int threshold)
    {
        if(randomPercent() < threshold)
            return true;
        else
            return false;
    }

}
