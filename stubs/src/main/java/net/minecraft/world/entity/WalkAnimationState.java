// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld, speed, position;

    public void update(float movement, float factor) { speedOld = speed; speed += (Math.min(movement * 4F, 1F) - speed) * factor; position += speed; }
    public float speed(float partial) { return speedOld + (speed - speedOld) * partial; }
    public float position(float partial) { return position - speed * (1 - partial); }
    public float speed() { return speed; }
    public float position() { return position; }
}
