/*
 * Dense real matrix kept as a row-major double[][] array, with its row and column counts stored
 * beside it. The constructors either allocate zeros or wrap the caller's array without copying it,
 * so the caller and the matrix share storage, while copy and clone build independent arrays.
 * transpose, plus, minus, times and gemm each return a new matrix and leave their operands
 * untouched. identity(), set and direct edits through getArray change the receiver in place, and
 * JKalman.symmetric uses getArray this way.
 */
package com.dratetro.cps.jama;

import java.io.Serializable;

/**
 * A dense real matrix (rows x columns), with the operations the Kalman filters and the Cholesky
 * decomposition of this package use.
 */
public class Matrix implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private final double[][] values;
    private final int rows;
    private final int columns;

    /**
     * An m x n matrix of zeros.
     */
    public Matrix(int m, int n) {
        this.rows = m;
        this.columns = n;
        this.values = new double[m][n];
    }

    /**
     * Wraps the given 2-D array (not copied); all rows must have the same length.
     */
    public Matrix(double[][] a) {
        this.rows = a.length;
        // An empty outer array gives a 0 x 0 matrix. Otherwise the first row's length sets the
        // column count, and every row is checked against it.
        this.columns = a.length == 0 ? 0 : a[0].length;
        for (double[] row : a) {
            if (row.length != this.columns) {
                throw new IllegalArgumentException("All rows must have the same length.");
            }
        }
        this.values = a;
    }

    /**
     * Wraps the given array (not copied) without checking it.
     */
    public Matrix(double[][] a, int m, int n) {
        // copy() relies on this constructor to wrap its freshly built array without checking the
        // array's shape again.
        this.values = a;
        this.rows = m;
        this.columns = n;
    }

    /**
     * An m x n matrix with value on the diagonal and 0 elsewhere.
     */
    public static Matrix identity(int m, int n, double value) {
        Matrix result = new Matrix(m, n);
        // Only the first min(m, n) diagonal entries are set. A 2 x 3 result gets ones at (0,0) and
        // (1,1), and its third column stays zero, which is how JKalman builds its measureParams x
        // dynamParams H.
        for (int i = 0; i < Math.min(m, n); i++) {
            result.values[i][i] = value;
        }
        return result;
    }

    public static Matrix identity(int m, int n) {
        return identity(m, n, 1.0);
    }

    /**
     * Sets this matrix to the identity (1 on the diagonal, 0 elsewhere).
     *
     * @return this matrix
     */
    public Matrix identity() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                // Every entry is rewritten, so the earlier contents are lost, and a non-square
                // matrix gets ones only where i == j.
                values[i][j] = (i == j) ? 1.0 : 0.0;
            }
        }
        return this;
    }

    public double[][] getArray() {
        return values;
    }

    public double[][] getArrayCopy() {
        double[][] c = new double[rows][columns];
        for (int i = 0; i < rows; i++) {
            // Copies each row into a freshly allocated rows x columns array, so later edits to
            // either matrix do not affect the other.
            System.arraycopy(values[i], 0, c[i], 0, columns);
        }
        return c;
    }

    public int getRowDimension() {
        return rows;
    }

    public int getColumnDimension() {
        return columns;
    }

    public double get(int i, int j) {
        return values[i][j];
    }

    public void set(int i, int j, double s) {
        values[i][j] = s;
    }

    public Matrix copy() {
        return new Matrix(getArrayCopy(), rows, columns);
    }

    @Override
    public Object clone() {
        return copy();
    }

    public Matrix transpose() {
        Matrix t = new Matrix(columns, rows);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                t.values[j][i] = values[i][j];
            }
        }
        return t;
    }

    public Matrix plus(Matrix b) {
        checkSameDimensions(b);
        Matrix c = new Matrix(rows, columns);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                c.values[i][j] = values[i][j] + b.values[i][j];
            }
        }
        return c;
    }

    public Matrix minus(Matrix b) {
        checkSameDimensions(b);
        Matrix c = new Matrix(rows, columns);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                c.values[i][j] = values[i][j] - b.values[i][j];
            }
        }
        return c;
    }

    /**
     * Matrix product this * b.
     */
    public Matrix times(Matrix b) {
        if (b.rows != columns) {
            throw new IllegalArgumentException("Matrix inner dimensions must agree.");
        }
        Matrix c = new Matrix(rows, b.columns);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < b.columns; j++) {
                double s = 0;
                // Entry (i, j) is the dot product of row i of this matrix and column j of b. For
                // example, [1 2] times [3; 4] gives 1*3 + 2*4 = 11.
                for (int k = 0; k < columns; k++) {
                    s += values[i][k] * b.values[k][j];
                }
                c.values[i][j] = s;
            }
        }
        return c;
    }

    /**
     * Generalised product: alpha * this * b + beta * c.
     */
    public Matrix gemm(Matrix b, Matrix c, double alpha, double beta) {
        Matrix product = times(b);
        // c may be null, and then the beta term is dropped and the result is alpha * this * b. A
        // non-null c must have the product's shape.
        if (c != null) {
            product.checkSameDimensions(c);
        }
        for (int i = 0; i < product.rows; i++) {
            for (int j = 0; j < product.columns; j++) {
                // Scales the new product in place. With alpha = -1 and beta = 1, as JKalman uses
                // for P' - K H P', each entry becomes c[i][j] minus the product entry.
                product.values[i][j] = alpha * product.values[i][j] + (c != null ? beta * c.values[i][j] : 0);
            }
        }
        return product;
    }

    private void checkSameDimensions(Matrix b) {
        if (b.rows != rows || b.columns != columns) {
            throw new IllegalArgumentException("Matrix dimensions must agree.");
        }
    }
}
