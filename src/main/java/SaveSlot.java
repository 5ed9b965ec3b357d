// A player of the current game: name, character, score and lives.
final class SaveSlot {
    String name;
    String label;
    /**
     * Game.score in the tests reads this field by name through reflection.
     */
    int score;
    int startScore;
    int characterId;
    int lives;
    int plays;
    int streak;
    int bonus;
    int penalty;
    int position;
    int correct;
    int answered;
}
