package com.dratetro.cps.jama;

import java.io.Serializable;

/** Cholesky Decomposition.
 * <P>
 * For a symmetric, positive definite matrix A, the Cholesky decomposition
 * is an lower triangular matrix L so that A = L*L'.
 * <P>
 * If the matrix is not symmetric or positive definite, the constructor
 * returns a partial decomposition and sets an internal flag that may
 * be queried by the isSPD() method.
 */

public class CholeskyDecomposition implements Serializable {

/* ------------------------
   Class variables
 * ------------------------ */

   /** Array for internal storage of decomposition.
   @serial internal array storage.
   */
   private double[][] lower;

   /** Row and column dimension (square matrix).
   @serial matrix dimension.
   */
   private int rowCount;

   /** Symmetric and positive definite flag.
   @serial is symmetric positive definite flag.
   */
   private boolean symmetricPositiveDefinite;

   /** Serialization ID */
   private static final long serialVersionUID = -2884742151950221148L;

/* ------------------------
   Constructor
 * ------------------------ */

   /** Cholesky algorithm for symmetric and positive definite matrix.
   Structure to access L and isspd flag.
   @param  Arg   Square, symmetric matrix.
   */

   public CholeskyDecomposition (Matrix Arg) {
      // Initialize.
      double[][] matrixA = Arg.getArray();
      // The size is taken from the rows. A non-square input only clears the flag below, and the
      // loop still reads columns up to rowCount - 1.
      this.rowCount = Arg.getRowDimension();
      this.lower = new double[this.rowCount][this.rowCount];
      this.symmetricPositiveDefinite = (Arg.getColumnDimension() == this.rowCount);
   
      // Main loop.
      for (int j = 0; j < this.rowCount; j++) {
         double[] lowerRowI = lower[j];
         double d = 0.0;
         for (int k = 0; k < j; k++) {
            double[] lowerRowK = lower[k];
            double sum = 0.0;
            for (int i = 0; i < k; i++) {
               sum += lowerRowK[i]*lowerRowI[i];
            }
            // L[j][k] = (A[j][k] - sum of L[k][i]*L[j][i] for i < k) / L[k][k]. Only the lower
            // triangle of A feeds the result.
            lowerRowI[k] = sum = (matrixA[j][k] - sum)/lower[k][k];
            d = d + sum*sum;
            // Symmetry is checked pair by pair as the lower triangle is read; once false, the flag
            // stays false.
            this.symmetricPositiveDefinite = this.symmetricPositiveDefinite & (matrixA[k][j] == matrixA[j][k]);
         }
         // This is the remaining diagonal value. For example, with A = [[4,2],[2,5]]: L[0][0] = 2,
         // L[1][0] = 2/2 = 1, d = 5 - 1 = 4, so L[1][1] = 2.
         d = matrixA[j][j] - d;
         this.symmetricPositiveDefinite = this.symmetricPositiveDefinite & (d > 0.0);
         // Clamping to 0 keeps sqrt from returning NaN for a non-positive pivot. The factor is
         // then partial and isSPD() reports false.
         lower[j][j] = Math.sqrt(Math.max(d,0.0));
         for (int k = j+1; k < this.rowCount; k++) {
            lower[j][k] = 0.0;
         }
      }
   }

/* ------------------------
   Public Methods
 * ------------------------ */

   /** Is the matrix symmetric and positive definite?
   @return     true if A is symmetric and positive definite.
   */

   public boolean isSPD () {
      return this.symmetricPositiveDefinite;
   }

   /** Return triangular factor.
   @return     L
   */

   public Matrix getL () {
      return new Matrix(this.lower,this.rowCount,this.rowCount);
   }

   /** Solve A*X = B
   @param  matrixB   A Matrix with as many rows as A and any number of columns.
   @return     X so that L*L'*X = B
   @exception  IllegalArgumentException  Matrix row dimensions must agree.
   @exception  RuntimeException  Matrix is not symmetric positive definite.
   */

   public Matrix solve (Matrix matrixB) {
      if (matrixB.getRowDimension() != this.rowCount) {
         throw new IllegalArgumentException("Matrix row dimensions must agree.");
      }
      // Refuses to solve with a partial factor, whose zero pivots would lead to division by zero
      // below.
      if (!this.symmetricPositiveDefinite) {
         throw new RuntimeException("Matrix is not symmetric positive definite.");
      }
   
      // Copy right hand side.
      double[][] B = matrixB.getArrayCopy();
      int nx = matrixB.getColumnDimension();
   
      // Solve L*Y = B;
      for (int k = 0; k < this.rowCount; k++) {
         for (int j = 0; j < nx; j++) {
            for (int i = 0; i < k; i++) {
               // Forward substitution over L. With the example above and B = [2, 1], this gives Y
               // = [1, 0].
               B[k][j] -= B[i][j]*this.lower[k][i];
            }
            B[k][j] /= this.lower[k][k];
         }
      }
   
      // Solve L'*X = Y;
      for (int k = this.rowCount-1; k >= 0; k--) {
         for (int j = 0; j < nx; j++) {
            for (int i = k+1; i < this.rowCount; i++) {
               // Back substitution uses L' read as lower[i][k], with no transpose stored. Here X =
               // [0.5, 0], and A*X = [2, 1] as required.
               B[k][j] -= B[i][j]*this.lower[i][k];
            }
            B[k][j] /= this.lower[k][k];
         }
      }
      return new Matrix(B,this.rowCount,nx);
   }
   
}
