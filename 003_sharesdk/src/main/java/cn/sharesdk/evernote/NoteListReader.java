/*
 * Reads a Thrift-encoded reply whose field 0 is a list of notebook structs, turning each into a
 * HashMap filled by NotebookParser. Fields 1 and 2 carry error structs that are read and rethrown
 * as a Throwable, and other fields are skipped.
 */
package cn.sharesdk.evernote;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * NoteList对象读取
 */
public class NoteListReader extends StructReader {

	public NoteListReader(ThriftReader input) {
		super(input);
	}

	/**
	 * 读取NoteList对象
	 * @return 读取完毕的NoteList对象
	 * @throws Throwable 发生错误
	 */
	public ArrayList<HashMap<String, Object>> readNoteList() throws Throwable {
		while(true) {
			// field[0] is the wire type (0 ends the struct), field[1] the field id
			int[] field = protocol.readFieldBegin();
			if (field[0] == 0) {
				break;
			}
			switch(field[1]) {
			case 0:
				if(field[0] == 15) {
					ArrayList<HashMap<String, Object>> notebooks = new ArrayList<HashMap<String,Object>>();
					int[] igList = protocol.readListBegin();
					// igList[1] is the element count: with a count of 3, three fresh maps are
					// filled in order, and the method returns at once without reading any later
					// fields.
					for(int i=0;i<igList[1];i++) {
						HashMap<String, Object> mapNotebook = new HashMap<String, Object>();
						new NotebookParser(protocol).readNotebookFields(mapNotebook);
						notebooks.add(mapNotebook);
					}
					return notebooks;
				}else {
					protocol.skip(field[0]);
				}
				break;
			case 1:
				if(field[0] == 12) {
					HashMap<String, Object> hmErr = new HashMap<String, Object>();
					readParameterError(hmErr);
					throw new Throwable(hmErr.get("parameter") + " (" + hmErr.get("errorCode") + ")");
				}else {
					protocol.skip(field[0]);
				}
				break;
			case 2:
				if(field[0] == 12) {
					HashMap<String, Object> hmErr = new HashMap<String, Object>();
					readErrorMessage(hmErr);
					throw new Throwable(hmErr.get("message") + " (" + hmErr.get("errorCode") + ")");
				}else {
					protocol.skip(field[0]);
				}
				break;
			default:
				protocol.skip(field[0]);
				break;
			}
		}
		// Reached only when the stop marker comes before fields 0, 1 or 2, for example in an empty
		// struct, so callers get null rather than an empty list.
		return null;
	}
}
