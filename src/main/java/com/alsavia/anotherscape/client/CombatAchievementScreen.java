/*
 * Non-pausing screen that shows a summary line and one card per CombatTask, laid out in two
 * columns on a fixed-size panel centred in the window. Every value is read from
 * CombatAchievementClient on each frame, so data that arrives while the screen is open appears on
 * the next frame. The Library button switches to LibraryClient's screen and Done closes this one.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.combat.CombatTask;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CombatAchievementScreen extends Screen {
    private static final int WIDTH=438, HEIGHT=470;
    public CombatAchievementScreen(){ super(Component.literal("Combat Achievements")); }
    /**
     * Button positions are computed from the centred panel; init runs again when the window is
     * resized.
     */
    @Override protected void init(){ int left=(width-WIDTH)/2, top=(height-HEIGHT)/2; addRenderableWidget(Button.builder(Component.literal("Library"),b->LibraryClient.open()).bounds(left+12,top+8,56,18).build()); addRenderableWidget(Button.builder(Component.literal("Done"),b->onClose()).bounds(left+WIDTH-58,top+8,46,18).build()); }
    /**
     * The renderBackground override below draws nothing, so the base backdrop is drawn explicitly
     * here before the panel.
     */
    @Override public void render(GuiGraphics graphics,int mouseX,int mouseY,float partial){ super.renderBackground(graphics,mouseX,mouseY,partial); int left=(width-WIDTH)/2, top=(height-HEIGHT)/2, right=left+WIDTH, bottom=top+HEIGHT; graphics.fill(left-4,top-4,right+4,bottom+4,0xFF402A20); graphics.fill(left,top,right,bottom,0xFFE6D1A6); graphics.drawCenteredString(font,title,(left+right)/2,top+12,0xFF5E251C);
        // Ticks are divided by 20 to get seconds. For example, 130 ticks shows as 6.5s, and zero
        // or less shows as --.
        String fastest=CombatAchievementClient.fastestTicks()<=0?"--":String.format(Locale.ROOT,"%.1fs",CombatAchievementClient.fastestTicks()/20.0);
        graphics.drawCenteredString(font,"Boss KC "+CombatAchievementClient.bossKills()+"  •  NPCs "+CombatAchievementClient.npcKills()+"  •  Fastest "+fastest+"  •  Raids "+CombatAchievementClient.raids(),(left+right)/2,top+29,0xFF735136);
        // Task i goes to column i%2 and row i/2. For example, i=3 lands at x left+221 and y
        // top+101. Progress is clamped to the target, so a counter past the goal shows as
        // target/target.
        CombatTask[] tasks=CombatTask.values(); for(int i=0;i<tasks.length;i++){CombatTask task=tasks[i]; int column=i%2,row=i/2,x=left+12+column*209,y=top+52+row*49; boolean done=CombatAchievementClient.completed(task); graphics.fill(x,y,x+201,y+42,done?0xFF72955C:0xFFB99C67); graphics.fill(x+1,y+1,x+200,y+41,done?0xFFE1F0CC:0xFFF4E4C2); graphics.drawString(font,(done?"[DONE] ":"")+task.displayName(),x+6,y+5,done?0xFF2E642F:0xFF543719,false); graphics.drawString(font,font.plainSubstrByWidth(task.description(),187),x+6,y+17,0xFF675039,false); long progress=Math.min(task.target(),CombatAchievementClient.progress(task)); graphics.drawString(font,progress+"/"+task.target()+"  •  "+task.coinReward()+" GP",x+6,y+29,0xFF8B5A20,false); }
        // super.render comes last so the buttons are drawn on top of the panel.
        graphics.drawCenteredString(font,"Achievements complete automatically and pay carried GP.",(left+right)/2,bottom-17,0xFF6B5137); super.render(graphics,mouseX,mouseY,partial); }
    @Override public void renderBackground(GuiGraphics graphics,int mouseX,int mouseY,float partial){}
    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override public boolean isPauseScreen(){ return false; }
}
