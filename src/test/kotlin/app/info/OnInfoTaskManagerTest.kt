/*
 * Checks how OnInfoTaskManager keys its tasks by the player info codes cached on PlayerConstants,
 * and what happens when those codes cannot be looked up.
 */
package app.info

import app.player.PlayerConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnInfoTaskManagerTest {

    @Test
    fun infoCodesMapToTheirTasks() {
        // codes the player library resolved earlier are cached on PlayerConstants
        PlayerConstants.bufferingStartCode = 200
        PlayerConstants.bufferingEndCode = 201
        PlayerConstants.loopStartCode = 150
        PlayerConstants.loopEndCode = 151

        // The codes are set before the manager is made and its tasks are read.
        val tasks = OnInfoTaskManager().tasks

        assertEquals(4, tasks.size())
        assertTrue(tasks[200] is BufferingStartTask)
        assertTrue(tasks[201] is BufferingEndTask)
        assertTrue(tasks[150] is LoopStartTask)
        assertTrue(tasks[151] is LoopEndTask)
    }

    @Test
    fun unresolvedCodesAreMinusOneAndRetried() {
        // Zero marks a code as not yet resolved and forces a lookup.
        PlayerConstants.bufferingStartCode = 0
        PlayerConstants.bufferingEndCode = 0
        PlayerConstants.loopStartCode = 0
        PlayerConstants.loopEndCode = 0
        val manager = OnInfoTaskManager()
        // without the player library every lookup fails, so all four tasks share key -1
        assertEquals(1, manager.tasks.size())
        // With the same key, each put replaces the one before, so the loop-end task, put last, is
        // the one left.
        assertTrue(manager.tasks[-1] is LoopEndTask)
        assertEquals(-1, manager.resolveInfoCode(3))
        assertEquals(-1, manager.resolveInfoCode(4))
        assertEquals(-1, PlayerConstants.startPlayingTimeOptionId)
        assertEquals(-1, manager.resolveInfoCode(7))

        PlayerConstants.paramTypeLong = 8
        // resolveInfoCode(4) reads paramTypeLong anew, so the 8 set above wins over the earlier
        // -1.
        assertEquals(8, manager.resolveInfoCode(4))
    }
}
