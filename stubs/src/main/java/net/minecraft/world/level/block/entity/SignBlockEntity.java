// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignBlockEntity: a sign's front and back text.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText(), backText = new SignText();
    private boolean waxed;
    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SIGN, pos, state); }
    public SignText getText(boolean front) { return front ? frontText : backText; }
    /**
     * Always true here; the game gives false when the same text object is set again.
     */
    public boolean setText(SignText text, boolean front) { if (front) frontText = text; else backText = text; setChanged(); return true; }
    public boolean setWaxed(boolean w) { if (waxed == w) return false; waxed = w; setChanged(); return true; }
    public boolean isWaxed() { return waxed; }
}
