/*
 * Writes each sample text to a temporary file and reads it back through SeqReader in the order
 * open, prepareToReadNucleicAcid, getNucleicAcidBuffer and close. For each sample it checks the
 * detected format, the recorded sequence length and the bases returned, which come back uppercase
 * with U read as written.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SeqReaderTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void simpleFormatRestartsAfterFirstCommentOrMarkerAndSkipsLaterComments() throws Exception {
		// The line starting with ';' is skipped, and the CRLF line ends add no bases.
		assertRead(SeqReader.FORMAT_SIMPLE, "ACGTTTTTG", ">c1\r\nACGT\r\n;c2\r\nTTTTG\r\n");
		assertRead(SeqReader.FORMAT_SIMPLE, "TTTTT", "xx ACG. TTTTT");
		assertRead(SeqReader.FORMAT_SIMPLE, "AAAAA", "GGGGGG^AAAAA");
	}

	@Test
	public void ncbiFormatReadsFromOriginLineToSlash() throws Exception {
		// Lowercase bases, digits and spaces after ORIGIN give uppercase bases only, ending at
		// "//".
		assertRead(SeqReader.FORMAT_NCBI, "ACGTACGT", ">LOCUS x\r\nORIGIN\r\n  1 acgt acgt\r\n//\r\n");
		assertRead(SeqReader.FORMAT_NCBI, "ACGTAC", "ORIGIN $ CCCCCCCC acgtac\n//\n");
	}

	@Test
	public void oldNcbiFormatTakesLengthFromSequenceNtHeader() throws Exception {
		// The first two SEQUENCE lines, with x and AA, don't count. The lowercase "nt" line sets
		// the length to 7.
		assertRead(SeqReader.FORMAT_NCBI_OLD, "ACGTACG", "SEQUENCE x NT\nSEQUENCE 7 AA\nSEQUENCE 7 nt\r\nACGTACG\n");
		// The header lies beyond the first 32768-byte buffer.
		StringBuilder text = new StringBuilder();
		// 5000 lines of 10 bytes fill 50000 bytes and push the header past the first 32768-byte
		// buffer.
		for (int i = 0; i < 5000; i++) {
			text.append("#########\n");
		}
		assertRead(SeqReader.FORMAT_NCBI_OLD, "GATTA", text + "SEQUENCE  5 NT\nGATTA\n");
	}

	@Test(expected = FileFormatException.class)
	public void fewerThanFiveSymbolsIsNoKnownFormat() throws Exception {
		// The exception is expected before the assertions run, so the format and sequence given
		// here are never checked.
		assertRead(SeqReader.FORMAT_UNKNOWN, "", ">ACGT\n0123 ACGT !!\n");
	}

	void assertRead(int format, String sequence, String text) throws Exception {
		File file = temp.newFile();
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
		SeqReader reader = new SeqReader();
		reader.open(file);
		try {
			reader.prepareToReadNucleicAcid();
			// The buffer has 100 bytes, enough for every sample sequence here.
			byte[] buffer = new byte[100];
			int size = reader.getNucleicAcidBuffer(buffer);
			assertEquals(format, reader.mFileFormat);
			assertEquals(sequence.length(), reader.mSeqLength);
			assertEquals(sequence, new String(buffer, 0, size, "US-ASCII"));
		} finally {
			reader.close();
		}
	}
}
