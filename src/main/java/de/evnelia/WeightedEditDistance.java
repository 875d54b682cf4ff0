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
    public final double weightedDistance(char[] s1, char[] s2) {
        assert s1 != null && s2 != null;
        assert s1.length >= s2.length;
        // Create dynamic programming matrix as two arrays
        // We swap the most recent array in update loop
        if (s2.length == 0) {
            // An empty shorter string gives 1 unless both are empty.
            return (s1.length == 0) ? 0 : 1;
        }
        double[] mat0 = new double[s2.length + 1];
        double[] mat1 = new double[s2.length + 1];


        for (int i = 0; i < mat0.length; i++) {
            mat0[i] = i;
        }

        // Scale the charA-axis
        for (int charA = 1; charA <= s1.length; charA++) {
            mat1[0] = charA;
            // Scale the charB-axis
            for (int charB = 1; charB <= s2.length; charB++) {
                // Found next element based on the most recent adjacent calculated elements
                double subCost = substitutionCost(s1[charA - 1], s2[charB - 1]);
                assert subCost <= 1;
                //noinspection ManualMinMaxCalculation
                mat1[charB] = Math.min(
                        mat0[charB - 1] + subCost,  // Substitution
                        Math.min(
                                mat0[charB] + 1,        // Insertion
                                mat1[charB - 1] + 1));  /* Deletion */
            }
            // The rows are swapped, so after the last pass mat0 holds the final row.
            double[] tmp = mat0;
            mat0 = mat1;
            mat1 = tmp;
        }

        // Get the most recent last element which is the maximum position
        return mat0[s2.length] / s1.length;
    }

}
