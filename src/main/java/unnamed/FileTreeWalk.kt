package unnamed

import java.io.File
import java.io.IOException
import java.util.ArrayDeque
import kotlin.io.AccessDeniedException
import kotlin.io.FileWalkDirection

/**
 * Each iterator() call starts a fresh walk, so the sequence can be traversed more than once.
 */
public class FileTreeWalk private constructor(
    start: File,
    direction: FileWalkDirection = FileWalkDirection.TOP_DOWN,
    onEnter: ((File) -> Boolean)?,
    onLeave: ((File) -> Unit)?,
    onFail: ((File, IOException) -> Unit)?,
    maxDepth: Int = Int.MAX_VALUE
) : Sequence<File> {

    /** 탐색을 시작할 파일 */
    private val root: File = start
    /** 이동 방향 */
    private val direction: FileWalkDirection = direction
    /** 디렉터리 진입 시 호출 */
    private val onEnter: ((File) -> Boolean)? = onEnter
    /** 디렉터리 이탈 시 호출 */
    private val onLeave: ((File) -> Unit)? = onLeave
    /** 예외 발생 시 호출 */
    private val onFail: ((File, IOException) -> Unit)? = onFail
    /** 최대 깊이 제한 */
    private val maxDepth: Int = maxDepth

    /** File walker starting at [start] in the given [direction]. */
    public constructor(start: File, direction: FileWalkDirection) : this(start, direction, null, null, null)

    /** Returns an iterator walking through files. */
    public override fun iterator(): Iterator<File> = WalkIterator()

    /** State of file walk for directory. */
    private abstract class DirectoryState(val root: File) {
        /** Return next file in this walk step. */
        abstract fun nextFile(): File?
    }

    /** Base class for directory state. */
    private abstract class DirectoryBaseState(rootDir: File) : DirectoryState(rootDir)

    /** Iterator implementation for FileTreeWalk. */
    private inner class WalkIterator : FileIteratorBase<File>() {
        /** Stack of directory states, beginning from the start directory. */
        private val stack = ArrayDeque<DirectoryState>().apply {
            // A root that is neither a directory nor a file, such as a missing path, yields an
            // empty walk.
            if (root.isDirectory)
                push(directoryState(root))
            else if (root.isFile)
                push(SingleFileState(root))
            else
                done()
        }

        override fun computeNext() {
            val nextFile = gotoNext()
            if (nextFile != null)
                setNext(nextFile)
            else
                done()
        }

        /** Create proper [DirectoryState] for directory depending on walking direction. */
        private fun directoryState(rootDir: File): DirectoryState {
            return when (direction) {
                FileWalkDirection.TOP_DOWN -> TopDownDirectoryState(rootDir)
                FileWalkDirection.BOTTOM_UP -> BottomUpDirectoryState(rootDir)
            }
        }

        /**
         * Visit next node in the file tree, returns next file
         * walk step each time it is called.
         */
        private tailrec fun gotoNext(): File? {
            // Take next element from the stack top
            val state = stack.peek() ?: return null
            val file = state.nextFile()

            return if (file != null) {
                // A state returns its own root once, and that root is emitted rather than entered
                // again. The start directory counts as depth 1. With maxDepth 1, only the start
                // directory and its direct entries are returned, and subdirectories are returned
                // without being entered.
                if (file == state.root || !file.isDirectory || stack.size >= maxDepth)
                    file
                else {
                    stack.push(directoryState(file))
                    // tailrec turns these calls into a loop, so deep trees don't grow the call
                    // stack.
                    gotoNext()
                }
            } else {
                // An exhausted state is dropped and the walk resumes in its parent.
                stack.pop()
                gotoNext()
            }
        }

        /** Go down and to the next file from current. */
        private inner class TopDownDirectoryState(rootDir: File) : FileTreeWalk.DirectoryBaseState(rootDir) {
            /** 루트를 이미 방문했는지 여부 */
            private var rootVisited = false
            /** 루트 아래 엔트리 목록 */
            private var files: Array<File>? = null
            /** 다음 엔트리 인덱스 */
            private var index = 0

            /** 다음 엔트리를 선택 */
            override fun nextFile(): File? {
                if (!rootVisited) {
                    // onEnter 콜백으로 진입 허용 여부를 물음
                    if (onEnter?.invoke(root) != false) {
                        rootVisited = true
                        return root
                    } else {
                        return null
                    }
                } else if (files != null && index >= files!!.size) {
                    // 더 꺼낼 엔트리가 없으면 마지막 상태가 됨.
                    onLeave?.invoke(root)
                    return null
                } else if (files == null) {
                    // Listing happens only after the directory itself has been returned, so
                    // callers see it before its contents are read.
                    files = root.listFiles()
                    if (files == null) {
                        // 목록을 읽지 못해도 실패 콜백 후 다음 상태로 넘어감
                        onFail?.invoke(root, AccessDeniedException(root, reason = "Cannot list files in a directory"))
                    }
                    // An unreadable or empty directory still gets onLeave. In the unreadable case
                    // this comes after onFail.
                    if (files == null || files!!.size == 0) {
                        onLeave?.invoke(root)
                        return null
                    }
                }

                // 일반 엔트리를 꺼냄
                return files!![index++]
            }
        }

        /** Go through all children first and to the file itself at the end. */
        private inner class BottomUpDirectoryState(rootDir: File) : FileTreeWalk.DirectoryBaseState(rootDir) {
            /** 루트를 이미 방문했는지 여부 */
            private var rootVisited = false
            /** 루트 아래 엔트리 목록 */
            private var files: Array<File>? = null
            /** 다음 엔트리 인덱스 */
            private var index = 0
            /** 목록 조회 실패 여부 */
            private var failed = false

            /** 다음 엔트리를 선택 */
            override fun nextFile(): File? {
                // onEnter is asked before listing, and a false answer skips the directory. The
                // failed flag stops a second listing attempt on later calls.
                if (!failed && files == null) {
                    // onEnter 콜백으로 진입 허용 여부를 물음
                    if (onEnter?.invoke(root) != false) {
                        files = root.listFiles()
                        if (files == null) {
                            onFail?.invoke(root, AccessDeniedException(root, reason = "Cannot list files in a directory"))
                            failed = true
                        }
                    } else {
                        return null
                    }
                }

                // 일반 엔트리를 꺼냄
                if (files != null && index < files!!.size) {
                    return files?.get(index++)
                }

                // Children come first and the directory last. After a listing failure the
                // directory is still returned.
                if (!rootVisited) {
                    // 하위 엔트리를 모두 꺼낸 뒤 루트 자체를 반환
                    rootVisited = true
                    return root
                } else {
                    // 더 꺼낼 엔트리가 없으면 마지막 상태가 됨.
                    onLeave?.invoke(root)
                    return null
                }
            }
        }

        /** Visit only one file. */
        private inner class SingleFileState(rootFile: File) : FileTreeWalk.DirectoryState(rootFile) {
            /** 파일을 이미 방문했는지 여부 */
            private var visited = false

            /** 다음 엔트리를 선택 */
            override fun nextFile(): File? {
                // A single file is returned exactly once.
                return if (visited) {
                    null
                } else {
                    visited = true
                    root
                }
            }
        }
    }

}
