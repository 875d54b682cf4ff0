package de.evnelia;

public class WeightedEditDistance extends StringDistance {

    @Override
    public final double distance(String s1, String s2) {
        assert s1 != null;
        assert s2 != null;
        if (s1.length() < s2.length()) {
            return weightedDistance(s2.toCharArray(), s1.toCharArray());
        } else {
            return weightedDistance(s1.toCharArray(), s2.toCharArray());
        }
    }

    /**
     * Overrides must return at most 1, which keeps the result within 0..1.
     */
    public double substitutionCost(char c1, char c2) {
        return (c1 == c2) ? 0 : 1;
    }

    /**
     * Returns edit distance divided by the longer length. For example, kitten against sitting
     * needs 3 edits, giving 3/7 ≈ 0.43. Two equal strings give 0.
     */
    public final double weightedDistance(char[] longer, char[] shorter) {
        assert longer != null && shorter != null;
        assert longer.length >= shorter.length;
        // Create dynamic programming matrix as two arrays
        // We swap the most recent array in update loop
        if (shorter.length == 0) {
            // An empty shorter string gives 1 unless both are empty.
            return (longer.length == 0) ? 0 : 1;
        }
        double[] previousRow = new double[shorter.length + 1];
        double[] currentRow = new double[shorter.length + 1];


        for (int i = 0; i < previousRow.length; i++) {
            previousRow[i] = i;
        }

        // Scale the charA-axis
        for (int charA = 1; charA <= longer.length; charA++) {
            currentRow[0] = charA;
            // Scale the charB-axis
            for (int charB = 1; charB <= shorter.length; charB++) {
                // Found next element based on the most recent adjacent calculated elements
                double subCost = substitutionCost(longer[charA - 1], shorter[charB - 1]);
                assert subCost <= 1;
                //noinspection ManualMinMaxCalculation
                currentRow[charB] = Math.min(
                        previousRow[charB - 1] + subCost,  // Substitution
                        Math.min(
                                previousRow[charB] + 1,        // Insertion
                                currentRow[charB - 1] + 1));  /* Deletion */
            }
            // The rows are swapped, so after the last pass previousRow holds the final row.
            double[] tmp = previousRow;
            previousRow = currentRow;
            currentRow = tmp;
        }

        // Get the most recent last element which is the maximum position
        return previousRow[shorter.length] / longer.length;
    }

}
