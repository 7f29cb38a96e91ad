/*
 * Converts system call numbers to names and tests names against the same static table. tocall
 * indexes the array by number, first shifting numbers of 65536 or more right by 16 bits; issyscall
 * scans the whole array for an exact match.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.lang.reflect.Array;

/**
 * The array has 256 entries and each position is the call number, so the "noop" and "reserved_"
 * entries hold places: removing or inserting one would shift every later name to a wrong number.
 * Names such as "noop" appear several times.
 */
public
class Sysnum {

    /* indexed by syscall number */
    static String [] sysnum2syscall = {
    "syscall", "exit", "fork", "read", "write", "open", "close", "wait",
    "creat", "link", "unlink", "exec", "chdir", "time", "mknod",
    "chmod", "chown", "brk", "stat", "lseek", "getpid", "mount",
    "umount", "setuid", "getuid", "stime", "pcsample", "alarm", "fstat",
    "pause", "utime", "stty", "gtty", "access", "nice", "statfs",
    "sync", "kill", "fstatfs", "pgrpsys", "xenix", "dup", "pipe",
    "times", "profil", "plock", "setgid", "getgid", "signal",
    "msgsys", "syssun", "acct", "shmsys", "semsys", "ioctl",
    "uadmin", "noop", "utssys", "fdsync", "execve", "umask",
    "chroot", "fcntl", "ulimit", "noop", "noop", "noop",
    "noop", "noop", "noop", "tasksys", "acctctl", "exacctsys",
    "reserved_73",    /* 73 */
    "reserved_74",    /* 74 */
    "reserved_75",    /* 75 */
    "reserved_76",    /* 76 */
    "reserved_77",    /* 77 */
    "sendfilev",    /* 78 */
    "rmdir",    /* 79 */
    "mkdir",    /* 80 */
    "getdents",    /* 81 */
    "noop",    /* 82 */
    "noop",    /* 83 */
    "sysfs",    /* 84 */
    "getmsg",    /* 85 */
    "putmsg",    /* 86 */
    "poll",    /* 87 */
    "lstat",    /* 88 */
    "symlink",    /* 89 */
    "readlink",    /* 90 */
    "setgroups",    /* 91 */
    "getgroups",    /* 92 */
    "fchmod",    /* 93 */
    "fchown",    /* 94 */
    "sigprocmask",    /* 95 */
    "sigsuspend",    /* 96 */
    "sigaltstack",    /* 97 */
    "sigaction",    /* 98 */
    "sigpending",    /* 99 */
    "context",    /* 100 */
    "evsys",    /* 101 */
    "evtrapret",    /* 102 */
    "statvfs",    /* 103 */
    "fstatvfs",    /* 104 */
    "getloadavg",    /* 105 */
    "nfssys",    /* 106 */
    "waitsys",    /* 107 */
    "sigsendsys",    /* 108 */
    "hrtsys",    /* 109 */
    "acancel",    /* 110 */
    "async",    /* 111 */
    "priocntlsys",    /* 112 */
    "pathconf",    /* 113 */
    "mincore",    /* 114 */
    "mmap",    /* 115 */
    "mprotect",    /* 116 */
    "munmap",    /* 117 */
    "fpathconf",    /* 118 */
    "vfork",    /* 119 */
    "fchdir",    /* 120 */
    "readv",    /* 121 */
    "writev",    /* 122 */
    "xstat",    /* 123 */
    "lxstat",    /* 124 */
    "fxstat",    /* 125 */
    "xmknod",    /* 126 */
    "clocal",    /* 127 */
    "setrlimit",    /* 128 */
    "getrlimit",    /* 129 */
    "lchown",    /* 130 */
    "memcntl",    /* 131 */
    "getpmsg",    /* 132 */
    "putpmsg",    /* 133 */
    "rename",    /* 134 */
    "uname",    /* 135 */
    "setegid",    /* 136 */
    "sysconfig",    /* 137 */
    "adjtime",    /* 138 */
    "systeminfo",    /* 139 */
    "nnop",    /* 140 */
    "seteuid",    /* 141 */
    "vtrace",    /* 142 */
    "fork1",    /* 143 */
    "sigtimedwait",    /* 144 */
    "lwp_info",    /* 145 */
    "yield",    /* 146 */
    "lwp_sema_wait",    /* 147 */
    "lwp_sema_post",    /* 148 */
    "lwp_sema_trywait",    /* 149 */
    "lwp_detach",    /* 150 */
    "corectl",    /* 151 */
    "modctl",    /* 152 */
    "fchroot",    /* 153 */
    "utimes",    /* 154 */
    "vhangup",    /* 155 */
    "gettimeofday",    /* 156 */
    "getitimer",    /* 157 */
    "setitimer",    /* 158 */
    "lwp_create",    /* 159 */
    "lwp_exit",    /* 160 */
    "lwp_suspend",    /* 161 */
    "lwp_continue",    /* 162 */
    "lwp_kill",    /* 163 */
    "lwp_self",    /* 164 */
    "lwp_setprivate",    /* 165 */
    "lwp_getprivate",    /* 166 */
    "lwp_wait",    /* 167 */
    "lwp_mutex_wakeup",    /* 168 */
    "lwp_mutex_lock",    /* 169 */
    "lwp_cond_wait",    /* 170 */
    "lwp_cond_signal",    /* 171 */
    "lwp_cond_broadcast",    /* 172 */
    "pread",    /* 173 */
    "pwrite",    /* 174 */
    "llseek",    /* 175 */
    "inst_sync",    /* 176 */
    "srmlimitsys",    /* 177 */
    "kaio",    /* 178 */
    "cpc",    /* 179 */
    "noop",    /* 180 */
    "noop",    /* 181 */
    "noop",    /* 182 */
    "noop",    /* 183 */
    "tsolsys",    /* 184 */
    "acl",    /* 185 */
    "auditsys",    /* 186 */
    "processor_bind",    /* 187 */
    "processor_info",    /* 188 */
    "p_online",    /* 189 */
    "sigqueue",    /* 190 */
    "clock_gettime",    /* 191 */
    "clock_settime",    /* 192 */
    "clock_getres",    /* 193 */
    "timer_create",    /* 194 */
    "timer_delete",    /* 195 */
    "timer_settime",    /* 196 */
    "timer_gettime",    /* 197 */
    "timer_getoverrun",    /* 198 */
    "nanosleep",    /* 199 */
    "facl",    /* 200 */
    "door",    /* 201 */
    "setreuid",    /* 202 */
    "setregid",    /* 203 */
    "install_utrap",    /* 204 */
    "signotify",    /* 205 */
    "schedctl",    /* 206 */
    "pset",    /* 207 */
    "sparc_utrap_install",    /* 208 */
    "resolvepath",    /* 209 */
    "signotifywait",    /* 210 */
    "lwp_sigredirect",    /* 211 */
    "lwp_alarm",    /* 212 */
    "getdents64",    /* 213 */
    "mmap64",    /* 214 */
    "stat64",    /* 215 */
    "lstat64",    /* 216 */
    "fstat64",    /* 217 */
    "statvfs64",    /* 218 */
    "fstatvfs64",    /* 219 */
    "setrlimit64",    /* 220 */
    "getrlimit64",    /* 221 */
    "pread64",    /* 222 */
    "pwrite64",    /* 223 */
    "creat64",    /* 224 */
    "open64",    /* 225 */
    "rpcsys",    /* 226 */
    "noop",    /* 227 */
    "noop",    /* 228 */
    "noop",    /* 229 */
    "so_socket",    /* 230 */
    "so_socketpair",    /* 231 */
    "bind",    /* 232 */
    "listen",    /* 233 */
    "accept",    /* 234 */
    "connect",    /* 235 */
    "shutdown",    /* 236 */
    "recv",    /* 237 */
    "recvfrom",    /* 238 */
    "recvmsg",    /* 239 */
    "send",    /* 240 */
    "sendmsg",    /* 241 */
    "sendto",    /* 242 */
    "getpeername",    /* 243 */
    "getsockname",    /* 244 */
    "getsockopt",    /* 245 */
    "setsockopt",    /* 246 */
    "sockconfig",    /* 247 */
    "ntp_gettime",    /* 248 */
    "ntp_adjtime",    /* 249 */
    "lwp_mutex_unlock",    /* 250 */
    "lwp_mutex_trylock",    /* 251 */
    "lwp_mutex_init",    /* 252 */
    "cladm",    /* 253 */
    "lwp_sigtimedwait",    /* 254 */
    "umount2"    /* 255 */
};
    /**
     * Returns sysnum2syscall[n] directly, for example 4 gives "write" and 255 gives "umount2".
     * After any shift the index must lie in 0..255; a negative value, 256 to 65535, or a shifted
     * result above 255 throws ArrayIndexOutOfBoundsException.
     */
    static String tocall(int syscall) {
	// For 262144, that is 4 shifted left by 16, the index becomes 4 and the lower 16 bits are
	// dropped; 65536 itself becomes 1, "exit".
	if (syscall>=65536) // number kept in the upper 16 bits
	    syscall >>=16;
	return sysnum2syscall[syscall];
    }

    /**
     * Returns true on the first equal entry, comparing with String.equals, so the match is
     * case-sensitive and exact; "READ" or " read" give false. Because "noop" repeats, true says
     * the name exists, not which number it has.
     */
    public static boolean issyscall(String call)	{
	// Array.getLength gives the array length, 256, so every entry is checked before false is
	// returned.
	for (int i=0; i< Array.getLength(sysnum2syscall); i++)
	    if (sysnum2syscall[i].equals(call))
		return true;
	// A null argument also ends here, since equals returns false for null.
	return false;
    }
}
