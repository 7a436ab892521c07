package unnamed;

public interface Scorer {
	public int score(Object state, Object target, int threshold,
			boolean allowDiag);
}
