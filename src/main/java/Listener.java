// Receives the game's events; the type of GameScreen.handler.
public interface Listener {
}
