// Frame timing shared by the loop and the loaders.
final class Timing {
    // ms a frame; GameScreen2 counts 50 ms a tick
    static int frameBudget = 50;
}
