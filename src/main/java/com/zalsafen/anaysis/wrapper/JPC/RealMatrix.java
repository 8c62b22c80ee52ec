package com.zalsafen.anaysis.wrapper.JPC;

import java.util.Vector;

/**
 * Rows are RealVectors held in a raw Vector and may differ in length, since AddRow and Parse
 * accept rows of any size. Operations that need a grid check IsRectangular.
 */
public class RealMatrix {

    private Vector data = new Vector();

    /**************************************************

    RealMatrix
    ------------------------------------------------
    Constructs an empty matrix.
    **************************************************/

    public RealMatrix() {
    }

    /**************************************************

    RealMatrix
    ------------------------------------------------
    Creates a matrix of the indicated size,
    completely initialized to zeros.
    **************************************************/

    public RealMatrix( int rows, int columns ) {

        for( int i = 0; i < rows; i ++ ) {
            data.add( new RealVector( columns ) );
        }
    }

    /**************************************************

    RealMatrix
    ------------------------------------------------
    Given a string representation of a matrix,
    attempts to parse the string into the matrix.
    **************************************************/

    public RealMatrix( String s ) {
        Parse( s );
    }

    /**************************************************

    Set
    ------------------------------------------------
    Puts a data element in the matrix.
    **************************************************/

    public void Set( int i, int j, double value ) {
        ( (RealVector) data.get(i) ).Set( j, value );
    }

    /**************************************************

    Get
    ------------------------------------------------
    Obtains the i,j data element in the matrix.
    **************************************************/

    public double Get( int i, int j ) {
        return ( (RealVector) data.get(i) ).Get( j );
    }

    /**************************************************

    Row
    ------------------------------------------------
    Obtains the i-th vector in the matrix.
    **************************************************/

    public RealVector Row( int i ) {
        return (RealVector) data.get(i);
    }

    /**************************************************

    Column
    ------------------------------------------------
    Obtains the j-th column of the matrix.
    **************************************************/

    public RealVector Column( int j ) {
        RealVector v = new RealVector();
        for( int i = 0; i < NumRows(); i++ ) {
            // Rows shorter than j+1 contribute 0.0, so the column always has NumRows entries, even
            // on a ragged matrix.
            if ( ( ( (RealVector) data.get(i) ) ).Size() <= j ) {
                v.Append( 0.0 );
            } else {
                v.Append( Get(i,j) );
            }
        }
        return v;
    }

    /**************************************************

    Multiply
    ------------------------------------------------
    Multiplies the matrix by a scalar quantity.
    **************************************************/

    public RealMatrix Multiply( double c ) {
        // The clone fixes the shape. Values are read from this matrix and written into the copy,
        // so this matrix is unchanged.
        RealMatrix m = (RealMatrix) clone();
        for( int i = 0; i < NumRows(); i++ ) {
            for( int j = 0; j < ( (RealVector) data.get(i) ).Size(); j ++ ) {
                m.Set( i, j, Get(i,j) * c );
            }
        }
        return m;
    }

    /**************************************************

    IsRectangular
    ------------------------------------------------
    Does every row have the same number of elements?
    **************************************************/

    boolean IsRectangular() {
        // Only neighbouring rows are compared. With zero or one row the result is true.
        for ( int i = 0; i < NumRows() - 1; i ++ ) {
            if ( ( (RealVector) data.get(i) ).Size() != ( (RealVector) data.get(i+1) ).Size() ) {
                return false;
            }
        }
        return true;
    }

    /**************************************************

    Multiply
    ------------------------------------------------
    Multiplies the matrix by another matrix.
    **************************************************/

    public RealMatrix Multiply( RealMatrix b ) throws Exception {
        // Both operands must be rectangular because NumColumns returns -1 otherwise. For example,
        // a 2 x 3 times a 3 x 4 gives a 2 x 4.
        if ( !IsRectangular() || !b.IsRectangular()|| ( NumColumns() != b.NumRows() ) ) {
            throw new Exception ("Size mismatch in matrix multiplication.\n"+
                    "Left matrix is " + NumRows() + " x " + NumColumns() + "\n"+
                    "Right matrix is " + b.NumRows() + " x " + b.NumColumns() + "\n");
        }
        int n = NumRows();
        int p = b.NumColumns();
        // r starts as zeros, and every cell is overwritten with row i dotted with column j.
        RealMatrix r = new RealMatrix( n, p );
        for( int i = 0; i < n; i ++ ) {
            for( int j = 0; j < p; j ++ ) {
                r.Set( i, j, Row( i ).DotProduct( b.Column( j ) ) );
            }
        }
        return r;
    }

    /**************************************************

    Multiply
    ------------------------------------------------
    Multiplies the matrix by a vector.
    **************************************************/

    public RealVector Multiply( RealVector v ) throws Exception {
        // v becomes a Size() x 1 matrix, so its size must equal NumColumns. A 2 x 3 matrix times a
        // 3-vector yields a 2-vector.
        return Multiply( v.AsMatrix( true ) ).Column( 0 );
    }

    /**************************************************

    Add
    ------------------------------------------------
    Adds another matrix to this one. Returns a new
    matrix containing the entry-wise sum.
    **************************************************/

    public RealMatrix Add( RealMatrix m ) throws Exception {
        // SameShape compares row by row, so ragged matrices add as long as each pair of rows has
        // the same length.
        if ( !SameShape( m ) ) {
            throw new Exception ( "Entry-wise addition of matrices with different shapes." );
        }
        RealMatrix r = (RealMatrix) clone();
        for( int i = 0; i < NumRows(); i ++ ) {
            for ( int j = 0; j < ( (RealVector) data.get(i) ).Size(); j ++ ) {
                r.Set( i, j, m.Get(i,j) + Get(i,j) );
            }
        }
        return r;
    }

    /**************************************************

    Add
    ------------------------------------------------
    Adds a scalar quantity to all the elements
    of the matrix, returning the result.
    **************************************************/

    public RealMatrix Add( double c ) {
        RealMatrix r = (RealMatrix) clone();
        for( int i = 0; i < NumRows(); i ++ ) {
            for ( int j = 0; j < ( (RealVector) data.get(i) ).Size(); j ++ ) {
                r.Set( i, j, r.Get(i,j) + c );
            }
        }
        return r;
    }

    /**************************************************

    Negation
    ------------------------------------------------
    Calculates the negation of the current matrix,
    i.e. -1*this.
    **************************************************/

    public RealMatrix Negation() {
        RealMatrix r = (RealMatrix) clone();
        for( int i = 0; i < NumRows(); i ++ ) {
            for ( int j = 0; j < ( (RealVector) data.get(i) ).Size(); j ++ ) {
                r.Set( i, j, -r.Get(i,j) );
            }
        }
        return r;
    }


    /**************************************************

    Subtract
    ------------------------------------------------
    Subtracts another matrix from this one. (Actually
    calculates the negation of the other and then
    adds it to the current matrix.)
    **************************************************/

    public RealMatrix Subtract( RealMatrix m ) throws Exception {
        return Add( m.Negation() );
    }

    /**************************************************

    AddRow
    ------------------------------------------------
    Adds a row to the bottom of the matrix.
    **************************************************/

    public void AddRow( RealVector row ) {
        // The vector is stored as given, not copied, so later changes to it show in the matrix.
        // Its length is not checked against the other rows.
        data.add( row );
    }

    /**************************************************

    AddColumn
    ------------------------------------------------
    Adds a column to the matrix, treating the vector
    as the column values from top to bottom.
    **************************************************/

    public void AddColumn( RealVector column ) throws Exception {
        if ( NumRows() != column.Size() ) {
            throw new Exception( "Size mismatch in AddColumn.  NumRows = " +
                                NumRows() + " vector size = " + column.Size() );
        }
        // One entry goes onto each row; a ragged matrix stays ragged.
        for ( int i = 0; i < NumRows(); i ++ ) {
            ( (RealVector) data.get(i) ).Append( column.Get(i) );
        }
    }

    /**************************************************

    NumRows
    ------------------------------------------------
    How many rows are in this matrix?
    **************************************************/

    public int NumRows() {
        return data.size();
    }

    /**************************************************

    NumColumns
    ------------------------------------------------
    How many columns are in this matrix?
    **************************************************/

    public int NumColumns() {
        // A result of -1 signals a ragged matrix, so callers that need a count must check
        // IsRectangular or handle -1.
        if ( !IsRectangular() ) {
            return -1; // abnormal
        }
        if (NumRows() == 0) {
            return 0;
        } else {
            return ( (RealVector) data.get(0) ).Size();
        }
    }

    // The shape is the size of each row, in order.

    /**************************************************

    SameShape
    ------------------------------------------------
    Do the two matrices have the same shape? Shape
    is defined by the number of rows in the matrix
    and the number of columns in each row.
    **************************************************/

    public boolean SameShape( RealMatrix m ) {
        if ( NumRows() != m.NumRows() ) {
            return false;
        }
        for( int i = 0; i < NumRows(); i ++ ) {
            if ( Row(i).Size() != m.Row(i).Size() ) {
                return false;
            }
        }
        return true;
    }

    public Object clone() {
        // Each row is cloned, so changes to the copy never reach this matrix.
        RealMatrix r = new RealMatrix();
        for( int i = 0; i < NumRows(); i ++ ) {
            r.AddRow( (RealVector) ( (RealVector) data.get(i) ).clone() );
        }
        return r;
    }

    public String toString() {
        String s = new String();
        for( int i = 0; i < NumRows(); i ++ ) {
            int size = ((RealVector) data.get(i)).Size();
            // Entries are tab-separated and each row ends in a newline. An empty row yields a bare
            // newline. Parse can read this format back.
            for( int j = 0; j < size - 1; j++ ) {
                s = s + Get(i,j) + "\t";
            }
            if ( size > 0 ) {
                s = s + Get(i,size-1) + "\n";
            } else {
                s = s + "\n";
            }
        }
        return s;
    }

    /**************************************************

    Transpose
    ------------------------------------------------
    Calculates the entry-wise transpose of the matrix.
    Returns it.
    **************************************************/

    public RealMatrix Transpose() {
        // On a ragged matrix NumColumns is -1, so the constructor builds no rows and the result is
        // empty.
        RealMatrix m = new RealMatrix( NumColumns(), NumRows() );
        for( int i = 0; i < NumRows(); i ++ ) {
            for( int j = 0; j < NumColumns(); j ++ ) {
                m.Set( j, i, Get( i, j ) );
            }
        }
        return m;
    }

    /**************************************************

    Parse
    ------------------------------------------------
    Attempts to parse a string designed to represent
    a matrix of numbers. Approved separators include
    tabs, spaces, commas, pipes, and newlines. Returns
    the result in the matrix.
    **************************************************/

    private void Parse( String s ) {
        RealVector row = new RealVector();
        String buf = new String();
        // Each tab, comma, space or pipe ends a token, and a newline also ends the row. Any token
        // Double.parseDouble rejects, including the empty token between two adjacent separators,
        // is stored as -999.0, so "1,,2" gives 1.0, -999.0, 2.0.
        for( int i = 0; i < s.length(); i ++ ) {
            char c = s.charAt(i);
            if ( c == '\n' ) {
                try {
                    double d = Double.parseDouble( buf );
                    row.Append( d );
                } catch (Exception e ) {
                    row.Append( -999.0 );
                }
                buf = new String();
                AddRow( row );
                row = new RealVector();
            } else if ( c == '\t' || c == ',' || c == ' ' || c == '|' ) {
                try {
                    double d = Double.parseDouble( buf );
                    row.Append( d );
                } catch (Exception e ) {
                    row.Append( -999.0 );
                }
                buf = new String();
            } else {
                buf = buf + c;
            }
        }
        // A string ending in a newline has already added its last row.
        if ( buf.length() == 0 && row.Size() == 0 ) {
            return;
        }
        // The last token is flushed after the loop, and either branch appends, so row is never
        // empty here.
        try {
            double d = Double.parseDouble( buf );
            row.Append( d );
        } catch (Exception e ) {
            row.Append( -999.0 );
        }
        if ( row.Size() > 0 ) {
            AddRow( row );
        }

    }

}
