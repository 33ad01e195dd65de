// Stand-in for Minecraft GoalSelector: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override
        public boolean canUse() {
            return false;
        }
    });
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(final int priority, final Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    /** Stops goals that may not continue, starts usable ones whose flags are free or held by weaker goals, ticks running goals. */
    public void tick() {
        // Minecraft also stops running goals, and refuses to start goals, whose flags have been
        // disabled on the selector; this stub has no disabled flags.
        for (final WrappedGoal goal : availableGoals) {
            if (goal.isRunning() && !goal.canContinueToUse()) {
                goal.stop();
            }
        }
        lockedFlags.entrySet().removeIf(entry -> !entry.getValue().isRunning());
        for (final WrappedGoal goal : availableGoals) {
            if (!goal.isRunning() && replaceable(goal) && goal.canUse()) {
                for (final Goal.Flag flag : goal.getFlags()) {
                    lockedFlags.getOrDefault(flag, NO_GOAL).stop();
                    lockedFlags.put(flag, goal);
                }
                goal.start();
            }
        }
        tickRunningGoals(true);
    }

    private boolean replaceable(final WrappedGoal goal) {
        for (final Goal.Flag flag : goal.getFlags()) {
            if (!lockedFlags.getOrDefault(flag, NO_GOAL).canBeReplacedBy(goal)) {
                return false;
            }
        }
        return true;
    }

    public void tickRunningGoals(final boolean tickAll) {
        for (final WrappedGoal goal : availableGoals) {
            if (goal.isRunning() && (tickAll || goal.requiresUpdateEveryTick())) {
                goal.tick();
            }
        }
    }
}
